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
  static public final PdfName primaryKind = PdfName.N, secondaryKind = PdfName.I, nodeKind = PdfName.O, assignedKind = PdfName.P;
  static public final PdfName approvedKind = PdfName.T, closedKind = PdfName.S, pendingKind = PdfName.D, archivedKind = PdfName.B;
  /**
   * defaultKind is an alias of secondaryKind, not a separate kind.
   */
  static public final PdfName defaultKind = secondaryKind, rejectedKind = PdfName.U;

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
    // Stays null when the node, after unwrapping, fails the isDictionary() test.
    WorkItem wi = null;

    // Unwrap first so the isDictionary() test and the PdfDictionary cast apply to the inner node.
    if( g.isIndirectReference() ) g = ( (PdfIndirectReference) g ).getReferencedObject();
    if( g.isDictionary() )
    {
      PdfDictionary rn = (PdfDictionary) g;
      PdfName k = rn.getAsName( PdfName.Subtype );

      // Each kind maps to one subclass, four kinds share DefaultedItem, and any unmatched kind
      // yields DefaultWorkItem.
      wi = PdfName.Link.equals( k ) ?
        new ConfirmDialogs( rn ) :
        PdfName.Popup.equals( k ) ?
        new MarkedItem( rn ) :
        PdfName.Widget.equals( k ) ?
        new TrackedItem( rn ) :
        PdfName.Screen.equals( k ) ?
        new QueuedItem( rn ) :
        PdfName._3D.equals( k ) ?
        new CompletedItem( rn ) :
        PdfName.Highlight.equals( k ) || PdfName.Underline.equals( k ) || PdfName.Squiggly.equals( k ) || PdfName.StrikeOut.equals( k ) ?
        new DefaultedItem( rn ) :
        PdfName.Caret.equals( k ) ?
        new SubmittedItem( rn ) :
        PdfName.Text.equals( k ) ?
        new PendingItem( rn ) :
        PdfName.Sound.equals( k ) ?
        new ReturnedItem( rn ) :
        PdfName.Stamp.equals( k ) ?
        new TransferredItem( rn ) :
        PdfName.FileAttachment.equals( k ) ?
        new ExpiredItem( rn ) :
        PdfName.Ink.equals( k ) ?
        new ResolvedItem( rn ) :
        PdfName.PrinterMark.equals( k ) ?
        new DraftItem( rn ) :
        PdfName.TrapNet.equals( k ) ?
        new VerifiedItem( rn ) :
        PdfName.FreeText.equals( k ) ?
        new ArchivedItem( rn ) :
        PdfName.Square.equals( k ) ?
        new SignedItem( rn ) :
        PdfName.Circle.equals( k ) ?
        new ScheduledItem( rn ) :
        PdfName.Line.equals( k ) ?
        new LockedItem( rn ) :
        PdfName.Polygon.equals( k ) ?
        new OpenItem( rn ) :
        PdfName.PolyLine.equals( k ) ?
        new ClosedItem( rn ) :
        PdfName.Redact.equals( k ) ?
        new PausedItem( rn ) :
        PdfName.Watermark.equals( k ) ?
        new AssignedItem( rn ) :
        new DefaultWorkItem( rn );
    }

    return wi;
  }

  //  Properties
  protected PdfPage parent;

  //  Implement
  @Override
  protected boolean mustBeIndirect()
  {
    return true;
  }

  //  Methods
  protected WorkItem( PdfDictionary sn )
  {
    super( sn );

    // Runs before subclass field initializers, so TrackedItem.allowedStates is still null at this
    // point.
    makeIndirect( this.getPdfObject() );
  }                                   //  Constructor

  public PdfDictionary getRootNode()
  {
    return ( (PdfDictionary) this.getPdfObject() ).getAsDictionary( PdfName.AP );
  }        //  getRootNode

  /**
   * Returns null when there is no root node or the child found is not an PdfDictionary.
   */
  public PdfDictionary getChild( PdfName kt )
  {
    PdfDictionary rn = this.getRootNode(), crn = null;

    if( rn != null )
    {
      PdfObject cg = rn.get( kt );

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
    return getChild( PdfName.R );
  }

  public WorkItem setProperty( PdfName pk, PdfObject pv )
  {
    PdfDictionary rn = (PdfDictionary) this.getPdfObject();

    // Writes onto the wrapped node itself, then setModified() runs after every change.
    rn.put( pk, pv );

    this.setModified();

    // Returning this lets calls such as attachParent chain further setters.
    return this;
  }

  public WorkItem attachParent( PdfPage np )
  {
    // Keeps the parent object and records its node's getIndirectReference() value under assignedKind.
    this.parent = np; return this.setProperty( PdfName.P, ( (PdfDictionary) np.getPdfObject() ).getIndirectReference() );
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
      return ( (PdfDictionary) this.getPdfObject() ).getAsName( PdfName.Subtype );
    }

    //  Methods
    protected DefaultWorkItem( PdfDictionary sn )
    {
      super( sn );
    }     //  Constructor
  }                                   //  DefaultWorkItem

}                                     //  class WorkItem
