/*
 * Persists Authenticator fields through ORMLite as encrypted JSON. javaToSqlArg serializes the
 * object with Parsers.json and encrypts the text, while sqlArgToJava decrypts, parses back to an
 * Authenticator, and swaps a LocalStorageAccount for the provider that ServiceLocator creates from
 * it. Null passes through unchanged both ways. Any other type ends in an SQLException, and so does
 * any exception from serializing, parsing, crypto or provider creation, with that exception logged
 * first.
 */
package com.zenrodor.java.location;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.localstorage.LocalStorageAccount;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.support.DatabaseLocator;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

public class JsonAuthenticatorPersister extends StringType {

    /**
     * The single instance ORMLite receives through getSingleton; the private constructor prevents
     * others.
     */
    private static final JsonAuthenticatorPersister singleton = new JsonAuthenticatorPersister();

    private JsonAuthenticatorPersister() {
        // Stored in a STRING column, with Authenticator as the declared Java class.
        super(SqlType.STRING, new Class[] { Authenticator.class });
    }

    public static JsonAuthenticatorPersister getSingleton() {
        return singleton;
    }

    // MARK: - overrides

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object object) throws SQLException {
        if (object == null) {
            return null;
        } else if (object instanceof Authenticator) {
            // encode object to json and encrypt it
            try {
                // JSON is produced first and then encrypted, so sqlArgToJava must decrypt before
                // it can parse.
                return DatabaseLocator.getCrypto().encrypt(Parsers.json.write(object));
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithThrowable("json-authenticator-persister java-to-sql-arg", e);
            }
        }
        throw new SQLException("Could not encrypt or parse " + fieldType + " " + object);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        if (sqlArg == null) {
            return null;
        } else if (sqlArg instanceof String) {
            // decrypt and decode json object
            try {
                Authenticator object = Parsers.json.read(DatabaseLocator.getCrypto().decrypt((String) sqlArg), Authenticator.class);

                // An exception thrown by createProvider is caught below and turns into the same
                // SQLException as a parse failure.
                if (object instanceof LocalStorageAccount) {
                    // local storage accounts are replaced by the matching provider instance
                    object = ServiceLocator.createProvider((LocalStorageAccount) object);
                }

                return object;
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithThrowable("json-authenticator-persister sql-arg-to-java", e);
            }
        }
        throw new SQLException("Could not decrypt or parse " + fieldType + " " + sqlArg);
    }
}
