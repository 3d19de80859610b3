/*
 * Declares a base type whose subclasses supply the work that execute runs.
 */
package com.soltetia.mmgl.task;

public abstract class AbstractTask {

    public abstract void execute();

}
