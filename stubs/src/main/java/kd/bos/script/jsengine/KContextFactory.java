// Stand-in for the platform's script context factory: Rhino's own factory.
package kd.bos.script.jsengine;

import org.mozilla.javascript.ContextFactory;

public class KContextFactory extends ContextFactory {
}
