package kd.epm.epbs.common.util;

import java.util.List;
import java.util.function.Consumer;

/**
 * Hands a list to a consumer in consecutive chunks of at most batchSize items.
 */
public class BatchProcessHelper {

    public static <T> void batchConsume(List<T> items, int batchSize, Consumer<List<T>> consumer) {
        for (int from = 0; from < items.size(); from += batchSize) {
            consumer.accept(items.subList(from, Math.min(from + batchSize, items.size())));
        }
    }
}
