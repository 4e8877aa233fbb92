/*
 * Holds the account's server, username and password; server defaults to empty.
 */
package fr.dalroza.tv.data.local.entity;

public class AccountEntity { public String server = ""; public String username; public String password; }
