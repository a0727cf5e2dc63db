package org.belrotra.participant;

import org.belrotra.model.ConnectionInfo;

class RouteEndpoint implements ConnectionInfo.Endpoint
{
  private String address;
  private String protocol;

  RouteEndpoint(String address, String protocol)
  {
    this.address = address;
    this.protocol = parseHost(protocol);
  }

  private String parseHost(String protocol)
  {
    // Only the part before the first colon is kept; "udp:1234" becomes "udp", and a string without
    // a colon is kept whole.
    final int indexOf = protocol.indexOf(":");
    return indexOf != -1 ? protocol.substring(0, indexOf):protocol;
  }

  @Override
  public String getAddress() {
    return address;
  }

  @Override
  public String getProtocol() {
    return protocol;
  }

  @Override
  public String toString()
  {
    // A null or "local" address prints the protocol alone; any other address prints as
    // protocol@ADDRESS in upper case.
    if(address == null || "local".equals(address))
      return protocol;
    return protocol+'@'+address.toUpperCase();
  }
}
