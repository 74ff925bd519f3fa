/*
 * Abstract Service base with no members of its own; subclasses supply everything.
 */
package com.gn.clean.codebase.service;

import android.app.Service;

public abstract class BaseCleanService extends Service {
}
