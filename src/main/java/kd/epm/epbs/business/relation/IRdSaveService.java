/*
 * One save step of a relational model. RdServiceFactory hands out the row save or the rule save as
 * a lambda of this single method.
 */
package kd.epm.epbs.business.relation;

import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

/**
 * Writes the rows of a relational model.
 */
public interface IRdSaveService {

    RdResultSave saveDataMult(RdSaveComInfo info);
}
