/*
 * ORMLite persister that stores Authenticator2 fields as encrypted JSON strings. On write the
 * object is serialized to JSON and then encrypted with the database helper; on read the text is
 * decrypted and then parsed. A parsed LocalAuthenticator is replaced by what
 * ServiceFacade.createAuthenticator builds from it. Null passes through both ways, and any failure
 * is logged and turned into an SQLException. One shared instance is obtained through getSingleton.
 */
package com.zenrodor.java.persist;

import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.Authenticator2;
import com.zenrodor.java.local.LocalAuthenticator;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

public class JsonAuthenticatorPersister extends StringType {

    private static final JsonAuthenticatorPersister INSTANCE = new JsonAuthenticatorPersister();

    private JsonAuthenticatorPersister() {
        // Stored as an SQL string column and bound to fields of type Authenticator2.
        super(SqlType.STRING, new Class[]{Authenticator2.class});
    }

    public static JsonAuthenticatorPersister getSingleton() {
        return JsonAuthenticatorPersister.INSTANCE;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object object) throws SQLException {

        if (object == null) {
            return null;
        }

        // Objects of other types skip this block and, like failed serialization or encryption,
        // reach the SQLException below.
        if (object instanceof Authenticator2) {
            try {
                return DatabaseManager.getHelper().encrypt(JsonMapper.JsonSerializer.write(object));
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithException("json-authenticator-persister java-to-sql-arg", e);
            }
        }

        throw new SQLException("Could not encrypt or parse " + fieldType + " " + object);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object object, int i) throws SQLException {

        if (object == null) {
            return null;
        }

        if (object instanceof String) {
            try {
                Authenticator2 result = JsonMapper.JsonSerializer.read(DatabaseManager.getHelper().decrypt((String) object), Authenticator2.class);

                // Other authenticator types are returned just as they were parsed.
                if (result instanceof LocalAuthenticator) {
                    result = ServiceFacade.createAuthenticator((LocalAuthenticator) result);
                }

                return result;
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithException("json-authenticator-persister sql-arg-to-java", e);
            }
        }

        throw new SQLException("Could not decrypt or parse " + fieldType + " " + object);
    }
}
