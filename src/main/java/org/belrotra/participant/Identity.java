/*
 * Wraps one name as a Peer; RoomImpl uses it for its local side.
 */
package org.belrotra.participant;

import org.belrotra.model.Peer;

public class Identity implements Peer
{
  private String name;

  public Identity(String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return name;
  }
}
