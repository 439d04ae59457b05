/*
 * Names a data tree node's category by testing categories against its class and method name, and
 * explodes into finer categorizers for folder categories.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.util.Category;
import com.dratafen.datasource.util.ClassMethodMatcher;

import java.util.ArrayList;
import java.util.List;

public class CategoriesCategorizer implements CallTreeNodeCategorizer {

  private ClassMethodMatcher mMatcher;
  private Category[] mCategoryArray;

  /**
   * Order of matching - x before y, if x 'contains' y
   */
  public CategoriesCategorizer(ClassMethodMatcher matcher, Category[] categoryArray) {
    mMatcher = matcher;

    // Fills the copy from both ends at once; e.g. [a, b, c] gives low 0/high 2, then low 1/high 1,
    // yielding [c, b, a], and an empty array skips the loop.
    mCategoryArray = new Category[categoryArray.length];
    //Reverse the order: highest priority nodes first... 
    for (int high = categoryArray.length - 1, low = 0; low <= high; ++low, --high) {
      mCategoryArray[high] = categoryArray[low];
      mCategoryArray[low] = categoryArray[high];
    }
  }

  @Override
  public String getCategory(AbstractDataTreeNode dataNode) {
    // The first match wins, so later input entries take priority; null means no category matched.
    for (Category cat : mCategoryArray) {
      if (cat.matches(dataNode.getClassName(), dataNode.getMethodName())) {
        return cat.getName();
      }
    }

    return null;
  }

  @Override
  public boolean canExplode() {
    return true;
  }

  @Override
  public CallTreeNodeCategorizer[] explode() {
    List<CallTreeNodeCategorizer> childCategorizers =
        new ArrayList<CallTreeNodeCategorizer>();
    // Only folder categories yield a child, built over that folder's children with no matcher;
    // with no folders the result is empty.
    for (Category cat : mCategoryArray) {
      if (cat.isFolder()) {
        childCategorizers.add(new CategoriesCategorizer(
            null, cat.getChildren()));
      }
    }

    return childCategorizers.toArray(
        new CallTreeNodeCategorizer[childCategorizers.size()]);
  }

  public boolean equals(Object obj) {
    if (obj != null && obj instanceof CategoriesCategorizer) {
      CategoriesCategorizer cat = (CategoriesCategorizer) obj;
      // Equal when the reversed category arrays match element by element; the matcher is not
      // compared.
      if (mCategoryArray.length != cat.mCategoryArray.length) {
        return false;
      }

      for (int i = 0; i < mCategoryArray.length; ++i) {
        if (!mCategoryArray[i].equals(cat.mCategoryArray[i])) {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  public int hashCode() {
    // Uses the first category's hash, falling back to the object's own hash when there are no
    // categories.
    return mCategoryArray.length > 0 ? mCategoryArray[0].hashCode() : super.hashCode();
  }
}
