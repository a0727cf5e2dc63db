package org.belrotra.participant;

import java.math.BigInteger;

import org.belrotra.model.TransportStats;

class Numbers implements TransportStats
{
  Double offer;
  Double answer;
  BigInteger sendRate;
  BigInteger receiveRate;

  Numbers(Double offer, Double answer, BigInteger sendRate, BigInteger receiveRate)
  {
    // All values are boxed and may be null.
    this.offer = offer;
    this.answer = answer;
    this.sendRate = sendRate;
    this.receiveRate = receiveRate;
  }
}
