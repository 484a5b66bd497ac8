package app.task;

import H1.A_2;
import H1.r_2;

public class DefaultedItem extends ProcessItem
{
  /**
   * These four are exactly the kinds that forNode routes to this class.
   */
  static public final A_2 firstDefaultKind = A_2.C9, secondDefaultKind = A_2.Qh, thirdDefaultKind = A_2.og, fourthDefaultKind = A_2.Xf;

  //  Implement
  @Override
  public A_2 getKind()
  {
    A_2 kt = ( (r_2) this.f() ).q0( A_2.Ag );

    // When the node stores no kind, secondDefaultKind is reported instead.
    return kt == null ? A_2.Qh : kt;
  }

  //  Methods
  protected DefaultedItem( r_2 sn )
  {
    super( sn );
  }     //  Constructor
}                                     //  class DefaultedItem
