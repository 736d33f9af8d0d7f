/*
 * Provides the CONCAT behaviour under the name CONCATENATE; only getName differs.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

/**
 * CONCATENATE(text1, [text2], ...) - 同 CONCAT
 */
public class ConcatenateFunction extends ConcatFunction {

    @Override
    public String getName() {
        return "CONCATENATE";
    }
}
