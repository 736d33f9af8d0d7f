package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;
import kd.epm.epbs.business.computing.fel.parser.FelNode;

import org.apache.commons.lang3.StringUtils;

/**
 * CURRMEMBER(维度) 函数，获取指定维度当前正在运算的成员
 * 使用示例:
 * - STORERECORD['STOREACCT'] * CURRMEMBER('PERIOD')
 * - AMT * CURRMEMBER('SCENARIO')
 */
public class CurrMemberFunction extends CommonFunction {
    private static final long serialVersionUID = -6849765358567799654L;

    @Override
    public String getName() {
        return "CURRMEMBER";
    }

    /**
     * Reads the env value stored under "__env__" plus the first argument's text without its
     * quotes. No argument or no stored value gives null; otherwise the value's string form is
     * returned.
     */
    @Override
    public Object call(FelNode node, FelContext context) {
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return null;
        }
        String dimensionKey = StringUtils.strip(node.getChildren().get(0).toString(), "'\"");
        Object envValue = context.get(FuncEnvConstants.ENV_PREFIX + dimensionKey);
        if (envValue != null) {
            return envValue.toString();
        }
        return null;
    }

    /**
     * The array form always returns null; only the node form resolves a member.
     */
    @Override
    public Object call(Object[] arguments) {
        return null;
    }
}
