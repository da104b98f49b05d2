// Stand-in for the New Relic Android agent's @Instrumented (not served here): a plain marker left by the agent's byte-code rewriter.
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Instrumented {
}
