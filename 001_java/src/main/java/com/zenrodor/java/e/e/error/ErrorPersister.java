/*
 * Maps BaseError values to one string column and back for ORMLite. Each field-less error subtype
 * is written as its bare ErrorKind name. A StorageError, which carries data, is wrapped as JSON
 * holding the kind under "type" and the Jackson form of the error under "exception". Reading looks
 * for that STORAGE wrapper first and otherwise treats the column as an ErrorKind name, creating a
 * fresh instance of the matching subtype.
 */
package com.zenrodor.java.e.e.error;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

/**
 * ORMlite Persister class for {@link BaseError} objects.
 */
public class ErrorPersister extends StringType {

	/**
	 * ORMLite fetches custom persisters through the static getSingleton, so one shared instance
	 * without state serves every column.
	 */
	private static final ErrorPersister INSTANCE = new ErrorPersister();

	private ErrorPersister() {
		// Declares the column as an SQL string and registers this persister for fields of type
		// BaseError.
		super(SqlType.STRING, new Class[] {
				BaseError.class
		});
	}

	public static ErrorPersister getSingleton() {
		return INSTANCE;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		if (javaObject == null) {
			return null;
		}
		else if (javaObject instanceof AccessDeniedError) {
			return ErrorKind.ACCESS_DENIED.name();
		}
		else if (javaObject instanceof ConcurrentTasksError) {
			return ErrorKind.CONCURRENT_TASKS_RUNNING.name ();
		}
		else if (javaObject instanceof GeneralError) {
			return ErrorKind.GENERAL.name();
		}
		else if (javaObject instanceof ItemAlreadyExistsError) {
			return ErrorKind.ITEM_ALREADY_EXISTS.name();
		}
		else if (javaObject instanceof NoInternetError) {
			return ErrorKind.NO_INTERNET.name();
		}
		else if (javaObject instanceof HeaderMissingError) {
			return ErrorKind.HEADER_MISSING.name();
		}
		else if (javaObject instanceof UploadRunningError) {
			return ErrorKind.UPLOAD_RUNNING.name();
		}
		else if (javaObject instanceof StorageError) {
			try {
				// Example: a StorageError is stored as { "type": "STORAGE", "exception": {its
				// three fields} }.
				return buildExceptionJson(javaObject, ErrorKind.STORAGE.name());
			}
			catch (JsonException e) {
				Logger.getMobileLocation().warnWithException("task-error-persister java-to-sql-arg", e);
			}
		}

		throw new SQLException("Could not parse" + fieldType + " " + javaObject);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		if (sqlArg != null) {
			if (sqlArg instanceof String) {
				final String serialized = (String)sqlArg;

				if (isOfType(serialized, ErrorKind.STORAGE.name())) {
					try {
						final StorageError storageError = JsonMapper.JsonSerializer.read(extractException(serialized), StorageError.class);

						return storageError;
					}
					catch (JsonException e) {
						Logger.getMobileLocation().warnWithException("task-error-persister sql-arg-to-java", e);
					}
				}
				else {
					// ErrorKind.valueOf throws IllegalArgumentException for a string that is not
					// an exact constant name, so such a value never reaches the SQLException.
					final ErrorKind taskEnd = ErrorKind.valueOf(serialized);

					switch (taskEnd) {
						case ACCESS_DENIED: {
							return new AccessDeniedError();
						}
						case CONCURRENT_TASKS_RUNNING: {
							return new ConcurrentTasksError();
						}
						case GENERAL: {
							return new GeneralError();
						}
						case ITEM_ALREADY_EXISTS: {
							return new ItemAlreadyExistsError();
						}
						case NO_INTERNET: {
							return new NoInternetError();
						}
						case HEADER_MISSING: {
							return new HeaderMissingError();
						}
						case UPLOAD_RUNNING: {
							return new UploadRunningError();
						}
						// STORAGE lands here when stored as a bare name, because it is only read
						// back from the JSON wrapper.
						default:
							break;
					}
				}
			}
		}

		throw new SQLException("Could not parse " + fieldType + " " + sqlArg);
	}

	private String buildExceptionJson(Object exception, String type) throws JsonException {
		return "{ \"type\": \"" + type + "\", \"exception\": " + JsonMapper.JsonSerializer.toJson(exception) + " }";
	}

	private String extractException(String json) {
		if (json.contains("\"exception\":")) {
			// 12 is the length of the "exception": marker; the slice stops at the last closing
			// brace, which is the wrapper's own, leaving the inner object with its surrounding
			// spaces.
			return json.substring(json.indexOf("\"exception\":") + 12, json.lastIndexOf("}"));
		}
		return json;
	}

	private boolean isOfType(String json, String type) {
		if (json.contains("\"type\":")) {
			// 7 is the length of the "type": marker; the kind ends at the first comma, or at the
			// closing brace when no comma follows, and quotes are stripped before the comparison.
			String value = json.substring(json.indexOf("\"type\":") + 7).trim();
			if (value.contains(",")) {
				return value.substring(0, value.indexOf(",")).replace("\"", "").equals(type);
			}
			else {
				return value.substring(0, value.indexOf("}")).replace("\"", "").equals(type);
			}
		}

		return false;
	}
}
