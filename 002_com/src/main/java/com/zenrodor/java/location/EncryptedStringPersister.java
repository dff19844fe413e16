/*
 * Stores String fields through ORMLite as ciphertext. javaToSqlArg encrypts each value with the
 * crypto object from DatabaseLocator before it is written, and sqlArgToJava decrypts it when read
 * back. Null passes through unchanged in both directions. A value of any other type ends in an
 * SQLException, and so does a crypto call that throws, with that exception logged first.
 */
package com.zenrodor.java.location;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.DatabaseLocator;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

public class EncryptedStringPersister extends StringType {

    /**
     * ORMLite obtains a persister through a static getSingleton method, so this one shared
     * instance is built eagerly and the constructor stays private.
     */
    private static final EncryptedStringPersister singleton = new EncryptedStringPersister();

    private EncryptedStringPersister() {
        // Maps the field to a STRING column and declares String as the Java class this persister
        // handles.
        super(SqlType.STRING, new Class[]{String.class});
    }

    public static EncryptedStringPersister getSingleton() {
        return singleton;
    }

    // MARK: - overrides

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object object) throws SQLException {
        if (object == null) {
            return null;
        } else if (object instanceof String) {
            // encrypt object
            try {
                return DatabaseLocator.getCrypto().encrypt((String) object);
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithThrowable("encrypted-string-persister java-to-sql-arg", e);
            }
        }
        // Reached both for a non-String argument and after a logged encryption failure, so a write
        // never returns the plaintext value.
        throw new SQLException("Could not encrypt " + fieldType + " " + object);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        if (sqlArg == null) {
            return null;
        } else if (sqlArg instanceof String) {
            // decrypt object
            try {
                return DatabaseLocator.getCrypto().decrypt((String) sqlArg);
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithThrowable("encrypted-string-persister sql-arg-to-java", e);
            }
        }
        // Reached for a non-String column value or after a logged decryption failure, so the
        // caller gets an SQLException rather than the stored ciphertext.
        throw new SQLException("Could not decrypt " + fieldType + " " + sqlArg);
    }
}
