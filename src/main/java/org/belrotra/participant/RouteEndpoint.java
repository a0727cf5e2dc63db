package org.belrotra.participant;

import org.belrotra.model.ConnectionInfo;

class RouteEndpoint implements ConnectionInfo.Endpoint
{
  private String type;
  private String host;

  RouteEndpoint(String type, String host)
  {
    this.type = type;
    this.host = parseHost(host);
  }

  private String parseHost(String host)
  {
    // Only the part before the first colon is kept; "10.0.0.1:1234" becomes "10.0.0.1", and a string
    // without a colon is kept whole.
    final int colon = host.indexOf(":");
    return colon != -1 ? host.substring(0, colon):host;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public String toString()
  {
    // A null or "local" type prints the host alone; any other type prints as host@TYPE in upper
    // case.
    if(type == null || "local".equals(type))
      return host;
    return host+'@'+type.toUpperCase();
  }
}
