/*
 * Kinds of failure a load reports: missing data, connection failure and parse failure.
 */
package merchant.task;

public enum LoadError {
	DATA_NOT_FOUND, CONNECTION_ERROR, DATA_PARSE_ERROR
}
