/*
 * Records one connection snapshot: a timestamp and the local and remote RouteEndpoint. The
 * ConnectionInfo getters return the stored values as they are.
 */
package org.belrotra.participant;

import org.belrotra.model.ConnectionInfo;

public class Connection implements ConnectionInfo
{
  private long timestamp;
  private RouteEndpoint local;
  private RouteEndpoint remote;

  public Connection(long timestamp, final RouteEndpoint local, final RouteEndpoint remote)
  {
    this.timestamp = timestamp;
    this.local = local;
    this.remote = remote;
  }

  @Override
  public long getTimestamp()
  {
    return timestamp;
  }

  @Override
  public ConnectionInfo.Endpoint getLocal()
  {
    return local;
  }

  @Override
  public ConnectionInfo.Endpoint getRemote()
  {
    return remote;
  }
}
