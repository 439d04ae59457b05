/*
 * Builds canonical names for call-structure nodes and prints a call tree as indented text. A
 * canonical name is the category when one is set; otherwise it is "class.method" followed directly
 * by the signature. TreePrinter walks depth-first: the entry callback prints one line and raises
 * depth, and the exit callback lowers it.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;

import java.io.PrintWriter;

public class CallStructUtil {

  public static class TreePrinter {

    PrintWriter writer;

    /**
     * Instance state shared by both callbacks; each entry is paired with an exit, so depth returns
     * to zero after a complete walk.
     */
    int depth = 0;
    /**
     * indent takes one space per level, so only as many levels as this string has characters can
     * be printed before substring throws.
     */
    String spaces = "                                                                             ";

    TreeWalkerCallback entry = new TreeWalkerCallback() {
      @Override
      public TreeWalkerCallbackAction run(CallTreeNode node) {
        if (node instanceof AbstractDisplayTreeNode) {
          // Prints the name, then the root ids, a semicolon, and the other ids. For name "A.b",
          // root ids 1 and 4, and id 7, the line reads "A.b: 1 4; 7".
          writer.print(indent(depth) + node.getName() + ":");

          AbstractDisplayTreeNode.DataTreeNodeIdIterator iter = ((AbstractDisplayTreeNode) node).getRootDataTreeNodeIterator();
          while (iter.hasNext()) {
            writer.print(" " + iter.next());
          }
          writer.print(";");

          iter = ((AbstractDisplayTreeNode) node).getDataTreeNodeIterator();
          while (iter.hasNext()) {
            writer.print(" " + iter.next());
          }
          writer.println();
        } else if (node instanceof AbstractDataTreeNode) {
          writer.println(indent(depth) + node.getName() + ": " +
              ((AbstractDataTreeNode) node).getNodeId());
        } else {
          writer.println(indent(depth) + node.getName());
        }

        depth++;

        return TreeWalkerCallbackAction.CONTINUE;
      }
    };
    TreeWalkerCallback exit = new TreeWalkerCallback() {
      @Override
      public TreeWalkerCallbackAction run(CallTreeNode node) {
        depth--;

        return TreeWalkerCallbackAction.CONTINUE;
      }
    };

    public TreePrinter(PrintWriter writer) {
      this.writer = writer;
    }

    public void print(CallTreeNode root) {
      TreeWalker treeWalker = new DepthFirstTreeWalker(entry, exit);
      treeWalker.walk(root);
    }

    private String indent(int depth) {
      return spaces.substring(0, depth);
    }
  }

  public static String canonicalName(AbstractCallGraphNode node) {
    return canonicalName(node.getCategory(), node.getClassName(),
        node.getMethodName(), node.getSignature());
  }
  public static String canonicalName(AbstractDisplayTreeNode node) {
    return canonicalName(node.getCategory(), node.getClassName(),
        node.getMethodName(), node.getSignature());
  }
  public static String canonicalName(AbstractDataTreeNode node) {
    // Data nodes have no category, so null selects the class, method and signature form.
    return canonicalName(null, node.getClassName(),
        node.getMethodName(), node.getSignature());
  }
  /**
   * Leaves out the signature: (null, "A", "b") gives "A.b", and any non-null category is returned
   * unchanged.
   */
  public static String canonicalName(String category, String className, String methodName) {
    if (category != null) {
      return category;
    }
    return canonicalMethodName(className, methodName);
  }
  public static String canonicalName(String category, String className, String methodName, String signature) {
    if (category != null) {
      return category;
    }
    return canonicalMethodName(className, methodName, signature);
  }

  public static String canonicalMethodName(String className, String methodName) {
    return canonicalMethodName(className, methodName, "");
  }
  public static String canonicalMethodName(String className, String methodName, String signature) {
    // No separator goes before the signature: "A", "b" and "()" give "A.b()".
    return new StringBuilder(className.length() + methodName.length()+signature.length())
        .append(className).append(".").append(methodName).append(signature)
        .toString();
  }
}
