/*
 * Callback taking a CallStructEvent; CallStructConfig registers and removes these listeners.
 */
package com.dratafen.datasource.session.view.callstruct;

import java.util.EventListener;

public interface CallStructListener
  extends EventListener {

  void treeGraphChanged(CallStructEvent event);

}
