package org.daltenia.client.comm.http;

/*****************************************************************************************
 * Informed when a data transfer has ended, after success and after failure alike. The
 * listener then asks the transfer for its response or its exception.
 */
public interface IDataTransferListener
{
    public void dataTransferEnded();
}
