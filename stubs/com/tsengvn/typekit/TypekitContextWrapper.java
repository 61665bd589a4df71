// Stand-in for Typekit's TypekitContextWrapper (com.tsengvn:typekit is not available):
// screens keep the default fonts.
package com.tsengvn.typekit;

import android.content.Context;
import android.content.ContextWrapper;

public class TypekitContextWrapper {

	public static ContextWrapper wrap(Context base) {
		return new ContextWrapper(base);
	}
}
