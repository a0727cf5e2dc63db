package org.belrotra.participant;

import org.belrotra.model.ConnectionInfo;

public class Connection implements ConnectionInfo
{
  private long id;
  private RouteEndpoint local;
  private RouteEndpoint remote;

  public Connection(long id, final RouteEndpoint local, final RouteEndpoint remote)
  {
    this.id = id;
    this.local = local;
    this.remote = remote;
  }

  @Override
  public long getTimestamp()
  {
    // The id given at construction doubles as the timestamp.
    return id;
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
