/*
 * Declares the shared clientClasses pointcut, matching code within three package trees, for
 * concrete subaspects to reuse.
 */
package com.meldelio.aspects;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public abstract class Client {
    @Pointcut("(within(com.sybase.base..*) || (within(com.lanterex.androidapp..*) || within(com.charterone.androidapp..*)))")
    public void clientClasses() {}
}
