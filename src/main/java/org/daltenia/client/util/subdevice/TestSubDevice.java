/*
 * Acts as a sub-device that prints its init, send and close calls to standard output. From init
 * onward it sends a timestamped message to the callback about every five seconds on its own thread
 * until close is called.
 */
package org.daltenia.client.util.subdevice;

public class TestSubDevice implements ISubDevice
{
    MyThread m_thread;

    ISubDeviceCallback m_callBack;

    class MyThread extends Thread
    {
        volatile boolean i_continue = true;

        public void run()
        {
            while (i_continue == true)
            {
                try
                {
                    sleep(5000);
                }
                catch (Throwable t)
                {
                }
                // The flag is checked again after the sleep so that a close during the pause stops
                // the thread without sending one more message.
                if (i_continue)
                {
                    m_callBack.reactOnSendDataToServer("## Message from subdevice, timestamp "
                            + System.currentTimeMillis());
                }
            }
        }
    }

    public void init(String i_initData, ISubDeviceCallback i_callBack)
    {
        System.out.println("###################################################");
        System.out.println("## TestSubDevice - INIT");
        System.out.println("## initData      - " + i_initData);
        System.out.println("###################################################");
        m_callBack = i_callBack;
        m_thread = new MyThread();
        m_thread.start();
    }

    public void sendData(String i_sendData)
    {
        System.out.println("###################################################");
        System.out.println("## TestSubDevice - SEND");
        System.out.println("## sendData      - " + i_sendData);
        System.out.println("###################################################");
    }

    public void close()
    {
        System.out.println("###################################################");
        System.out.println("## TestSubDevice - CLOSE");
        System.out.println("###################################################");
        // Must follow init and run only once, since m_thread is dereferenced and then cleared; the
        // thread ends once its current sleep finishes.
        m_thread.i_continue = false;
        m_thread = null;
    }
}
