/*
 * Lets a provider page expose its form view and build a command for a named target form from a
 * typed context.
 */
package kd.epm.epbs.business.spi;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;

/**
 * A form plugin that provides commands to other pages: its view, and the command for a target form.
 */
public interface IPluginProviderService<T, K> {

    IFormView getView();

    CommandParam createCommandParam(String targetFormId, IContext<T> context);
}
