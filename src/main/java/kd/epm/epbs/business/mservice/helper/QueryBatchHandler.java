/*
 * Hooks called around each request of a query batch. Every method is an empty default, so an
 * implementation overrides only the ones it needs.
 */
package kd.epm.epbs.business.mservice.helper;

import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;

/**
 * Callbacks around each query of a batch: before it runs (also for a cancelled request), after it
 * answered, and when it failed.
 */
public interface QueryBatchHandler {

    default void before(BizDataModelRequest request) {
    }

    default void after(BizDataModelRequest request, BizDataModelResponse response) {
    }

    default void onError(BizDataModelRequest request, Exception e) {
    }
}
