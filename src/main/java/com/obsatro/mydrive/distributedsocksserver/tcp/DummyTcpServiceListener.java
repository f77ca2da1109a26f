/*
 * Service listener whose running and stopped callbacks both do nothing, for when notifications are
 * ignored.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpService;

public class DummyTcpServiceListener implements TcpService.TcpServiceListener {
  @Override
  public void running() {}

  @Override
  public void stopped() {}
}
