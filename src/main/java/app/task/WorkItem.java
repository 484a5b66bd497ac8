package app.task;

import H1.A_2;
import H1.G_2;
import H1.I_2;
import H1.L_2;
import H1.U_2;
import H1.r_2;
import H1.y_2;

/**
 * Wraps an r_2 node; each subclass reports the kind that forNode picked it by.
 */
public abstract class WorkItem extends I_2
{
  /**
   * assignedKind is the same key that attachParent writes the parent reference under.
   */
  static public final A_2 primaryKind = A_2.Nb, secondaryKind = A_2.H9, nodeKind = A_2.nc, assignedKind = A_2.Xc;
  static public final A_2 approvedKind = A_2.Gg, closedKind = A_2.lf, pendingKind = A_2.e6, archivedKind = A_2.f4;
  /**
   * defaultKind is an alias of secondaryKind, not a separate kind.
   */
  static public final A_2 defaultKind = secondaryKind, rejectedKind = A_2.Kh;

  static public final U_2 markedState = new U_2( "Marked" ), unmarkedState = new U_2( "Unmarked" );
  static public final U_2 acceptedState = new U_2( "Accepted" ), rejectedState = new U_2( "Rejected" );
  static public final U_2 cancelledState = new U_2( "Cancelled" ), completedState = new U_2( "Completed" );
  /**
   * markedLabel is a separate instance carrying the same text as markedState.
   */
  static public final U_2 noneState = new U_2( "None" ), markedLabel = new U_2( "Marked" ), reviewState = new U_2( "Review" );

  //  Methods
  static public WorkItem forNode( G_2 g )
  {
    // Stays null when the node, after unwrapping, fails the L() test.
    WorkItem wi = null;

    // Unwrap first so the L() test and the r_2 cast apply to the inner node.
    if( g.P() ) g = ( (y_2) g ).o0();
    if( g.L() )
    {
      r_2 rn = (r_2) g;
      A_2 k = rn.q0( A_2.Ag );

      // Each kind maps to one subclass, four kinds share DefaultedItem, and any unmatched kind
      // yields DefaultWorkItem.
      wi = A_2.Qa.equals( k ) ?
        new ConfirmDialogs( rn ) :
        A_2.Md.equals( k ) ?
        new MarkedItem( rn ) :
        A_2.Fi.equals( k ) ?
        new TrackedItem( rn ) :
        A_2.qf.equals( k ) ?
        new QueuedItem( rn ) :
        A_2.Q2.equals( k ) ?
        new CompletedItem( rn ) :
        A_2.C9.equals( k ) || A_2.Qh.equals( k ) || A_2.Xf.equals( k ) || A_2.og.equals( k ) ?
        new DefaultedItem( rn ) :
        A_2.b5.equals( k ) ?
        new SubmittedItem( rn ) :
        A_2.Pg.equals( k ) ?
        new PendingItem( rn ) :
        A_2.Rf.equals( k ) ?
        new ReturnedItem( rn ) :
        A_2.Zf.equals( k ) ?
        new TransferredItem( rn ) :
        A_2.Z7.equals( k ) ?
        new ExpiredItem( rn ) :
        A_2.Z9.equals( k ) ?
        new ResolvedItem( rn ) :
        A_2.Wd.equals( k ) ?
        new DraftItem( rn ) :
        A_2.uh.equals( k ) ?
        new VerifiedItem( rn ) :
        A_2.P8.equals( k ) ?
        new ArchivedItem( rn ) :
        A_2.Wf.equals( k ) ?
        new SignedItem( rn ) :
        A_2.s5.equals( k ) ?
        new ScheduledItem( rn ) :
        A_2.La.equals( k ) ?
        new LockedItem( rn ) :
        A_2.Kd.equals( k ) ?
        new OpenItem( rn ) :
        A_2.Ld.equals( k ) ?
        new ClosedItem( rn ) :
        A_2.ze.equals( k ) ?
        new PausedItem( rn ) :
        A_2.Ai.equals( k ) ?
        new AssignedItem( rn ) :
        new DefaultWorkItem( rn );
    }

    return wi;
  }

  //  Properties
  protected L_2 parent;

  //  Implement
  @Override
  protected boolean h()
  {
    return true;
  }

  //  Methods
  protected WorkItem( r_2 sn )
  {
    super( sn );

    // Runs before subclass field initializers, so TrackedItem.allowedStates is still null at this
    // point.
    k( this.f() );
  }                                   //  Constructor

  public r_2 getRootNode()
  {
    return ( (r_2) this.f() ).o0( A_2.N3 );
  }        //  getRootNode

  /**
   * Returns null when there is no root node or the child found is not an r_2.
   */
  public r_2 getChild( A_2 kt )
  {
    r_2 rn = this.getRootNode(), crn = null;

    if( rn != null )
    {
      G_2 cg = rn.j0( kt );

      if( cg instanceof r_2 ) crn = (r_2) cg;
    }

    return crn;
  }          //  getChild

  public r_2 getPrimaryChild()
  {
    return getChild( pendingKind );
  }

  public r_2 getSecondaryChild()
  {
    return getChild( primaryKind );
  }

  public r_2 getTertiaryChild()
  {
    return getChild( A_2.ne );
  }

  public WorkItem setProperty( A_2 pk, G_2 pv )
  {
    r_2 rn = (r_2) this.f();

    // Writes onto the wrapped node itself, then m() runs after every change.
    rn.v0( pk, pv );

    this.m();

    // Returning this lets calls such as attachParent chain further setters.
    return this;
  }

  public WorkItem attachParent( L_2 np )
  {
    // Keeps the parent object and records its node's G() value under assignedKind.
    this.parent = np; return this.setProperty( A_2.Xc, ( (r_2) np.f() ).G() );
  }

  public abstract A_2 getKind();

  //  Supporting classes
  static class DefaultWorkItem extends WorkItem
  {
    //  Implement
    @Override
    public A_2 getKind()
    {
      // Reports whatever kind the node stores, so unmatched kinds pass through unchanged.
      return ( (r_2) this.f() ).q0( A_2.Ag );
    }

    //  Methods
    protected DefaultWorkItem( r_2 sn )
    {
      super( sn );
    }     //  Constructor
  }                                   //  DefaultWorkItem

}                                     //  class WorkItem
