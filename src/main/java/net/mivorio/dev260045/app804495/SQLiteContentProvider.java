/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, so each thread sees its own flag
 * value.
 */
package net.mivorio.dev260045.app804495;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
