/*
 * ORMLite persister for String columns whose values are stored encrypted: writes go through the
 * database helper's encrypt and reads through its decrypt. Null stays null in both directions.
 * Values that are not strings, and any encryption or decryption failure, are logged where caught
 * and end in an SQLException that names the field. One shared instance is obtained through
 * getSingleton.
 */
package com.zenrodor.java.persist;

import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.logging.Logger;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

public class ColumnPersister extends StringType {

    private static final ColumnPersister INSTANCE = new ColumnPersister();

    private ColumnPersister() {
        super(SqlType.STRING, new Class[]{String.class});
    }

    public static ColumnPersister getSingleton() {
        return ColumnPersister.INSTANCE;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object object) throws SQLException {

        if (object == null) {
            return null;
        }

        // A non-string value never reaches encrypt and goes straight to the exception below.
        if (object instanceof String) {
            try {
                return DatabaseManager.getHelper().encrypt((String) object);
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithException("encrypted-string-persister java-to-sql-arg", e);
            }
        }

        throw new SQLException("Could not encrypt " + fieldType + " " + object);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object object, int i) throws SQLException {

        if (object == null) {
            return null;
        }

        // Stored text is decrypted as a whole; non-string column values fall through to the
        // exception.
        if (object instanceof String) {
            try {
                return DatabaseManager.getHelper().decrypt((String) object);
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithException("encrypted-string-persister sql-arg-to-java", e);
            }
        }

        throw new SQLException("Could not decrypt " + fieldType + " " + object);
    }
}
