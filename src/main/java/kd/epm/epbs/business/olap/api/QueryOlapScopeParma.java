/*
 * Declares a serializable API model type whose only member is its serial version id.
 */
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;

/**
 * One optional dimension scope of a cube data query.
 */
@ApiModel
public class QueryOlapScopeParma implements Serializable {

    private static final long serialVersionUID = 1L;
}
