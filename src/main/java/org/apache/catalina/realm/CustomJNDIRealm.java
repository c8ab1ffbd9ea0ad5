/*
 * Checks a user's credentials against a directory, opening a new directory context for each call
 * and closing it when the call ends. The check itself is done by the JNDIRealm overload that takes
 * that context. If creating the context fails, it is tried once more with the same environment.
 */
package org.apache.catalina.realm;

import java.security.Principal;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class CustomJNDIRealm extends JNDIRealm {

    @Override
    public Principal authenticate (String username, String credentials) {
        Principal principal = null;
        DirContext directory = null;
        try {
            directory = open();
            principal = super.authenticate(directory, username, credentials);
        } 
        catch (Throwable t) {
            // Any failure, including one from open(), is logged and reported as a null principal,
            // which callers treat as failed authentication.
            containerLog.error (sm.getString ("jndiRealm.exception"), t);
        } 
        finally {
            // Runs on every path, including when open threw and directory is still null.
            close(directory);
        }
        return principal;
    }

    @Override
    protected DirContext open() throws NamingException {
        DirContext directory = null;
        try {
            directory = new InitialDirContext( getDirectoryContextEnvironment() );
        }
        catch (Exception e) {
            // Set to 1 only while the second attempt runs; if that attempt also throws, the
            // exception leaves open after the finally block has set it back to 0.
            connectionAttempt = 1;
            e.printStackTrace (System.err);
            // retry once with the same environment
            directory = new InitialDirContext( getDirectoryContextEnvironment() );
        }
        finally {
            connectionAttempt = 0;
        }
        return directory;
    }

}
