/*
 * Abstract ContentProvider base holding a Boolean flag stored separately for each calling thread.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<>();
}
