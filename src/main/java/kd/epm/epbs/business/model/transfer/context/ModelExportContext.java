/*
 * Export context whose business-model ids and target directory are set once at construction.
 * BaseExportAction writes each entity file into that directory.
 */
package kd.epm.epbs.business.model.transfer.context;

import java.io.File;
import java.util.Set;

/**
 * An export of a model: the business models chosen, and the directory the export's files are written to.
 */
public class ModelExportContext extends ModelContext {

    private final Set<Long> bizModelIds;
    private final File genDataDir;

    public ModelExportContext(long modelId, Set<Long> bizModelIds, File genDataDir) {
        super(modelId);
        this.bizModelIds = bizModelIds;
        this.genDataDir = genDataDir;
    }

    public Set<Long> getBizModelIds() {
        return bizModelIds;
    }

    public File getGenDataDir() {
        return genDataDir;
    }
}
