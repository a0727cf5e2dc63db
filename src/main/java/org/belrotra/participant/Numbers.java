/*
 * Holds transport figures: outgoing and incoming available bitrates as Doubles, and sent and
 * received byte totals as BigIntegers. All are boxed, so any may be null.
 */
package org.belrotra.participant;

import java.math.BigInteger;

import org.belrotra.model.TransportStats;

class Numbers implements TransportStats
{
  Double availableOutgoingBitrate;
  Double availableIncomingBitrate;
  BigInteger bytesSent;
  BigInteger bytesReceived;

  Numbers(Double availableOutgoingBitrate, Double availableIncomingBitrate, BigInteger bytesSent, BigInteger bytesReceived)
  {
    this.availableOutgoingBitrate = availableOutgoingBitrate;
    this.availableIncomingBitrate = availableIncomingBitrate;
    this.bytesSent = bytesSent;
    this.bytesReceived = bytesReceived;
  }
}
