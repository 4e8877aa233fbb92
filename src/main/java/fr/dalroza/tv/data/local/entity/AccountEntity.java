/*
 * Holds the account's server, username and password; server defaults to empty.
 */
package fr.dalroza.tv.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "account")
public class AccountEntity { @PrimaryKey @NonNull public String server = ""; public String username; public String password; }
