package app.task;

import pdf.PdfName;
import pdf.PdfObject;
import pdf.PdfObjectWrapper;
import pdf.PdfPage;
import pdf.PdfString;
import pdf.PdfDictionary;
import pdf.PdfIndirectReference;

/**
 * Wraps an PdfDictionary node; each subclass reports the kind that forNode picked it by.
 */
public abstract class WorkItem extends PdfObjectWrapper
{
  /**
   * assignedKind is the same key that attachParent writes the parent reference under.
   */
  static public final PdfName primaryKind = PdfName.Nb, secondaryKind = PdfName.H9, nodeKind = PdfName.nc, assignedKind = PdfName.Xc;
  static public final PdfName approvedKind = PdfName.Gg, closedKind = PdfName.lf, pendingKind = PdfName.e6, archivedKind = PdfName.f4;
  /**
   * defaultKind is an alias of secondaryKind, not a separate kind.
   */
  static public final PdfName defaultKind = secondaryKind, rejectedKind = PdfName.Kh;

  static public final PdfString markedState = new PdfString( "Marked" ), unmarkedState = new PdfString( "Unmarked" );
  static public final PdfString acceptedState = new PdfString( "Accepted" ), rejectedState = new PdfString( "Rejected" );
  static public final PdfString cancelledState = new PdfString( "Cancelled" ), completedState = new PdfString( "Completed" );
  /**
   * markedLabel is a separate instance carrying the same text as markedState.
   */
  static public final PdfString noneState = new PdfString( "None" ), markedLabel = new PdfString( "Marked" ), reviewState = new PdfString( "Review" );

  //  Methods
  static public WorkItem forNode( PdfObject g )
  {
    // Stays null when the node, after unwrapping, fails the L() test.
    WorkItem wi = null;

    // Unwrap first so the L() test and the PdfDictionary cast apply to the inner node.
    if( g.P() ) g = ( (PdfIndirectReference) g ).o0();
    if( g.L() )
    {
      PdfDictionary rn = (PdfDictionary) g;
      PdfName k = rn.q0( PdfName.Ag );

      // Each kind maps to one subclass, four kinds share DefaultedItem, and any unmatched kind
      // yields DefaultWorkItem.
      wi = PdfName.Qa.equals( k ) ?
        new ConfirmDialogs( rn ) :
        PdfName.Md.equals( k ) ?
        new MarkedItem( rn ) :
        PdfName.Fi.equals( k ) ?
        new TrackedItem( rn ) :
        PdfName.qf.equals( k ) ?
        new QueuedItem( rn ) :
        PdfName.Q2.equals( k ) ?
        new CompletedItem( rn ) :
        PdfName.C9.equals( k ) || PdfName.Qh.equals( k ) || PdfName.Xf.equals( k ) || PdfName.og.equals( k ) ?
        new DefaultedItem( rn ) :
        PdfName.b5.equals( k ) ?
        new SubmittedItem( rn ) :
        PdfName.Pg.equals( k ) ?
        new PendingItem( rn ) :
        PdfName.Rf.equals( k ) ?
        new ReturnedItem( rn ) :
        PdfName.Zf.equals( k ) ?
        new TransferredItem( rn ) :
        PdfName.Z7.equals( k ) ?
        new ExpiredItem( rn ) :
        PdfName.Z9.equals( k ) ?
        new ResolvedItem( rn ) :
        PdfName.Wd.equals( k ) ?
        new DraftItem( rn ) :
        PdfName.uh.equals( k ) ?
        new VerifiedItem( rn ) :
        PdfName.P8.equals( k ) ?
        new ArchivedItem( rn ) :
        PdfName.Wf.equals( k ) ?
        new SignedItem( rn ) :
        PdfName.s5.equals( k ) ?
        new ScheduledItem( rn ) :
        PdfName.La.equals( k ) ?
        new LockedItem( rn ) :
        PdfName.Kd.equals( k ) ?
        new OpenItem( rn ) :
        PdfName.Ld.equals( k ) ?
        new ClosedItem( rn ) :
        PdfName.ze.equals( k ) ?
        new PausedItem( rn ) :
        PdfName.Ai.equals( k ) ?
        new AssignedItem( rn ) :
        new DefaultWorkItem( rn );
    }

    return wi;
  }

  //  Properties
  protected PdfPage parent;

  //  Implement
  @Override
  protected boolean h()
  {
    return true;
  }

  //  Methods
  protected WorkItem( PdfDictionary sn )
  {
    super( sn );

    // Runs before subclass field initializers, so TrackedItem.allowedStates is still null at this
    // point.
    k( this.f() );
  }                                   //  Constructor

  public PdfDictionary getRootNode()
  {
    return ( (PdfDictionary) this.f() ).o0( PdfName.N3 );
  }        //  getRootNode

  /**
   * Returns null when there is no root node or the child found is not an PdfDictionary.
   */
  public PdfDictionary getChild( PdfName kt )
  {
    PdfDictionary rn = this.getRootNode(), crn = null;

    if( rn != null )
    {
      PdfObject cg = rn.j0( kt );

      if( cg instanceof PdfDictionary ) crn = (PdfDictionary) cg;
    }

    return crn;
  }          //  getChild

  public PdfDictionary getPrimaryChild()
  {
    return getChild( pendingKind );
  }

  public PdfDictionary getSecondaryChild()
  {
    return getChild( primaryKind );
  }

  public PdfDictionary getTertiaryChild()
  {
    return getChild( PdfName.ne );
  }

  public WorkItem setProperty( PdfName pk, PdfObject pv )
  {
    PdfDictionary rn = (PdfDictionary) this.f();

    // Writes onto the wrapped node itself, then m() runs after every change.
    rn.v0( pk, pv );

    this.m();

    // Returning this lets calls such as attachParent chain further setters.
    return this;
  }

  public WorkItem attachParent( PdfPage np )
  {
    // Keeps the parent object and records its node's G() value under assignedKind.
    this.parent = np; return this.setProperty( PdfName.Xc, ( (PdfDictionary) np.f() ).G() );
  }

  public abstract PdfName getKind();

  //  Supporting classes
  static class DefaultWorkItem extends WorkItem
  {
    //  Implement
    @Override
    public PdfName getKind()
    {
      // Reports whatever kind the node stores, so unmatched kinds pass through unchanged.
      return ( (PdfDictionary) this.f() ).q0( PdfName.Ag );
    }

    //  Methods
    protected DefaultWorkItem( PdfDictionary sn )
    {
      super( sn );
    }     //  Constructor
  }                                   //  DefaultWorkItem

}                                     //  class WorkItem
