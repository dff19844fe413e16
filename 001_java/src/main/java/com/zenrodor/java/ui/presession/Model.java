/*
 * Holds the presession state: a target fixed at creation, plus an error, a busy flag and a key
 * file path that the chained setters change in place and return this. create(Target) starts with
 * no error, not busy and no path. create(Model) copies the four field references into a new
 * instance, so setters called on the copy leave the source untouched.
 */
package com.zenrodor.java.ui.presession;

/** Model of the view's view model. Holds the associated target, a busy flag, a potential error and a potential key
 * file path. */
public class Model {

    private Target target;
    private Error error;
    private boolean busy;
    private String localKeyFilePath;

    private Model(final Target target, final Error error, final boolean busy, final String localKeyFilePath) {
        this.target = target;
        this.error = error;
        this.busy = busy;
        this.localKeyFilePath = localKeyFilePath;
    }

    public Target getTarget() {
        return this.target;
    }

    public Error getError() {
        return this.error;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public String getLocalKeyFilePath() {
        return this.localKeyFilePath;
    }

    public static Model create(final Target target) {
        return new Model(target, null, false, null);
    }

    public static Model create(final Model model) {
        return new Model(model.target, model.error, model.busy, model.localKeyFilePath);
    }

    /**
     * Changes this instance rather than a copy, so every holder of the same reference sees the new
     * error.
     */
    public Model error(final Error error) {
        this.error = error;
        return this;
    }

    public Model busy(final boolean busy) {
        this.busy = busy;
        return this;
    }

    public Model localKeyFilePath(final String localKeyFilePath) {
        this.localKeyFilePath = localKeyFilePath;
        return this;
    }

    @Override
    public String toString() {
        // The identity hash lets two instances with equal fields be told apart in the output.
        return "Model{" +
                "target=" + target +
                ", error=" + error +
                ", busy=" + busy +
                ", localKeyFilePath=" + localKeyFilePath +
                ", hashCode=" + System.identityHashCode(this) +
                '}';
    }

}
