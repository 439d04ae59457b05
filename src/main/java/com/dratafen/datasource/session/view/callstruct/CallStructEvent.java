/*
 * Plain EventObject holding only its source, delivered to CallStructListener.treeGraphChanged.
 */
package com.dratafen.datasource.session.view.callstruct;

import java.util.EventObject;

public class CallStructEvent
  extends EventObject {

  public CallStructEvent(Object source) {
    super(source);
  }
}
