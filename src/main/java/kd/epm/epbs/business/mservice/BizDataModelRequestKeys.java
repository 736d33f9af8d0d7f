/*
 * Holds the string keys callers use in a BizDataModelRequest custom parameter map; the private
 * constructor prevents instances.
 */
package kd.epm.epbs.business.mservice;

/**
 * BizDataModelRequestKeys: {@linkplain BizDataModelRequest} 自定义参数的键
 */
public final class BizDataModelRequestKeys {

	/**
	 * 排除成员时使用all成员
	 */
	public final static String KEY_USE_ALL_MEMBER = "excludeMemberUseAllMember";
	/**
	 * sdk分页标识
	 */
	public final static String KEY_IS_SDK_PAGINATION_SUPPORTED = "isSdkPaginationSupported";

	public final static String KEY_TASK = "task";

	/**
	 * 构造函数私有化，不允许构造
	 */
	private BizDataModelRequestKeys() {
	}

}
