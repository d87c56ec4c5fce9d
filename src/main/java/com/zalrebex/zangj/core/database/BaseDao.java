package com.zalrebex.zangj.core.database;

/**
 * Base of the DAOs that map rows of one table to T.
 */
public abstract class BaseDao<T> {
}
