/*
 * Steps integer bean properties from a start value to an end value over a fixed number of steps on
 * a background thread. Each IntegerAnimation finds a setter taking an int by reflection and sets a
 * linearly interpolated value for each step. The worker hands every set to CCSwingUtil.invokeLater
 * and sleeps after each one. Set the step count, wait and back mode and add the animations before
 * calling animate, since the worker reads these fields while it runs.
 */
package org.daltenia.client.controls.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;

public class Animator implements CLogConstants {

    /**
     * When true, the worker walks back to the start values after reaching the end values.
     */
    boolean m_back = false;

    int m_stepCount = 5;

    /**
     * Milliseconds slept after each single animation update, so one step takes this value times
     * the number of animations.
     */
    int m_stepWait = 25;

    class IntegerAnimation {
        int m_from;

        int m_to;

        Object m_bean;

        Method m_setter;

        public IntegerAnimation(int from, int to, Object bean, String setMethodName) {
            try {
                m_from = from;
                m_to = to;
                m_bean = bean;
                // Only a public method with a primitive int parameter matches. On failure the
                // error is logged, m_setter stays null, and each later apply only logs a warning.
                m_setter = bean.getClass().getMethod(setMethodName, new Class[] { Integer.TYPE });
            } catch (Throwable t) {
                CLog.L.log(LL_WAR, "Error in set up of animation", t);
            }
        }

        public void apply(int currentStep) {
            try {
                float diff = m_to - m_from;
                // Linear interpolation in float: from 0 to 100 in five steps, step 1 gives 20 and
                // step 5 gives 100, while step 0 gives the start value.
                int currentValue = Math.round(diff * currentStep / m_stepCount + m_from);
                m_setter.invoke(m_bean, new Integer(currentValue));
            } catch (Throwable t) {
                CLog.L.log(LL_WAR, "Error when applying animation", t);
            }
        }
    }

    List<IntegerAnimation> m_intAnimations = new ArrayList<IntegerAnimation>();

    public Animator() {

    }

    public void setBack(boolean value) {
        m_back = value;
    }

    public void setStepCount(int value) {
        m_stepCount = value;
    }

    public void setStepWait(int value) {
        m_stepWait = value;
    }

    public void addIntAnimation(int from, int to, Object component, String methodName) {
        IntegerAnimation ia = new IntegerAnimation(from, to, component, methodName);
        m_intAnimations.add(ia);
    }

    public void animate() {
        try {
            CLog.L.log(CLog.LL_INF, "Executing animation: " + m_stepCount);
            AnimationWorker worker = new AnimationWorker();
            worker.start();
        } catch (Throwable t) {
            CLog.L.log(LL_WAR, "", t);
        }
    }

    public class AnimationWorker extends Thread {
        @Override
        public void run() {
            try {
                // Steps run from 1 to m_stepCount, so the start value itself is not set on the way
                // forward; a step count of zero or less does nothing.
                for (int step = 1; step <= m_stepCount; step++) {
                    // Each step works on a copy taken at its start, so the per-animation loop,
                    // which sleeps, does not iterate the shared list.
                    List<IntegerAnimation> intAnims = new ArrayList<IntegerAnimation>();
                    for (IntegerAnimation anim : m_intAnimations) {
                        intAnims.add(anim);
                    }
                    for (final IntegerAnimation intAnim : intAnims) {
                        // The step is copied into a final local for the Runnable, which runs later
                        // through CCSwingUtil.invokeLater.
                        final int stepValue = step;
                        Runnable r = new Runnable() {
                            public void run() {
                                try {
                                    intAnim.apply(stepValue);
                                } catch (Throwable t) {
                                }
                            }
                        };
                        CCSwingUtil.invokeLater(r);
                        try {
                            // An interrupted sleep is ignored and the animation continues.
                            Thread.sleep(m_stepWait);
                        } catch (Throwable t) {
                        }
                    }
                }
                if (m_back) {
                    // The way back runs from m_stepCount - 1 down to 0, ending on the start values
                    // without setting the end value again.
                    for (int step = m_stepCount - 1; step >= 0; step--) {
                        List<IntegerAnimation> intAnims = new ArrayList<IntegerAnimation>();
                        for (IntegerAnimation anim : m_intAnimations) {
                            intAnims.add(anim);
                        }
                        for (final IntegerAnimation intAnim : intAnims) {
                            final int stepValue = step;
                            Runnable r = new Runnable() {
                                public void run() {
                                    try {
                                        intAnim.apply(stepValue);
                                    } catch (Throwable t) {
                                    }
                                }
                            };
                            CCSwingUtil.invokeLater(r);
                            try {
                                Thread.sleep(m_stepWait);
                            } catch (Throwable t) {
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, "Exception in Animation Thread " + t.toString());
            }
        }
    }
}
