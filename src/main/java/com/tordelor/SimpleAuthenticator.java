package com.tordelor;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * An authenticator that answers every challenge with one user name and
 * password.
 */
public class SimpleAuthenticator extends Authenticator
{
    /**
     * User name sent in answer to a challenge.
     */
    private final String userName;

    /**
     * Password sent in answer to a challenge.
     */
    private final String password;

    /**
     * Create an authenticator with the specified credentials.
     *
     * @param userName String containing the user name to send.
     * @param password String containing the password to send.
     */
    public SimpleAuthenticator(String userName, String password)
    {
        // Credentials are kept as given and nothing is checked until a challenge arrives.
        this.userName = userName;
        this.password = password;
    }

    /**
     * Return the credentials given at construction.
     *
     * @return PasswordAuthentication holding the user name and password.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // A null password throws NullPointerException here, when a challenge arrives, not at
        // construction.
        return new PasswordAuthentication(userName, password.toCharArray());
    }
}
