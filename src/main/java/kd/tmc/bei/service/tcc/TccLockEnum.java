package kd.tmc.bei.service.tcc;

/**
 * tcc锁定属性
 */
public enum  TccLockEnum {

	/**
	 * 正向Try
	 */
	TRY,

	/**
	 * 正向confirm
	 */
	CONFIRM,

	/**
	 * 正向cancel
	 */
	CANCEL,

	/**
	 * 反向Try
	 */
	REVERSE_TRY,

	/**
	 * 反向confirm
	 */
	REVERSE_CONFIRM,

	/**
	 * 反向cancel
	 */
	REVERSE_CANCEL
}
