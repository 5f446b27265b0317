package com.pridevia.jcredo.config;

/**
 * Managed mode config props.
 * 
 * 
 */
public class Managed {

    /**
     * Plain storage: the setters take null or empty values without checks.
     */
    private String conn2Password, conn2User;

    private String transactionManagerName;

    /**
     * The only flag that starts true. redeployEnabled starts false, and the remaining fields start
     * null.
     */
    private boolean conn2UseUser = true;

    /**
     * null until setTMResolver is called.
     */
    private TMResolver tmResolver;

    private boolean redeployEnabled;

    /**
     * @param conn2Password
     *            conn2Password.
     */
    final void setConn2Password(String conn2Password) {
        this.conn2Password = conn2Password;
    }

    /**
     * @param conn2User
     *            conn2User.
     */
    final void setConn2User(String conn2User) {
        this.conn2User = conn2User;
    }

    /**
     * @param conn2UseUser
     *            conn2UseUser.
     */
    final void setConn2UseUser(boolean conn2UseUser) {
        this.conn2UseUser = conn2UseUser;
    }

    /**
     * @return Returns the conn2UseUser.
     */
    public final boolean getConn2UseUser() {
        return conn2UseUser;
    }

    /**
     * @return Returns the conn2User.
     */
    public final String getConn2User() {
        return conn2User;
    }

    /**
     * @return Returns the conn2Password.
     */
    public final String getConn2Password() {
        return conn2Password;
    }

    /**
     * @return transaction manager name
     */
    public final String getTransactionManagerName() {
        return transactionManagerName;
    }

    /**
     * @param transactionManagerName
     *            transaction manager name
     */
    final void setTransactionManagerName(String transactionManagerName) {
        this.transactionManagerName = transactionManagerName;
    }

    /**
     * @return tmresolver
     */
    public final TMResolver getTMResolver() {
        return tmResolver;
    }

    final void setTMResolver(TMResolver tmResolver) {
        this.tmResolver = tmResolver;
    }

    /**
     * @return Returns the redeployEnabled.
     */
    public final boolean isRedeployEnabled() {
        return redeployEnabled;
    }

    /**
     * @param redeployEnabled
     *            redeployEnabled.
     */
    final void setRedeployEnabled(boolean redeployEnabled) {
        this.redeployEnabled = redeployEnabled;
    }

    /**
     * Marker interface.
     */
    public interface TMResolver {
    }
}
