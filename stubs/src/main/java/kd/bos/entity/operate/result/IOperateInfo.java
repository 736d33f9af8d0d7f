// Stand-in for the host's message of one row of an operation (an error or a validation failure).
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
