package app.task;

import pdf.PdfName;
import pdf.PdfObject;
import pdf.PdfObjectWrapper;
import pdf.PdfPage;
import pdf.PdfString;
import pdf.PdfDictionary;
import pdf.PdfIndirectReference;

/**
 * Wraps a PdfDictionary node; each subclass reports the kind that forNode picked it by.
 */
public abstract class WorkItem extends PdfObjectWrapper
{
  /**
   * highlightPush is the same key that setPage writes the page reference under.
   */
  static public final PdfName highlightNone = PdfName.N, highlightInvert = PdfName.I, highlightOutline = PdfName.O, highlightPush = PdfName.P;
  static public final PdfName highlightToggle = PdfName.T, styleSolid = PdfName.S, styleDashed = PdfName.D, styleBeveled = PdfName.B;
  /**
   * styleInset is the same name as highlightInvert.
   */
  static public final PdfName styleInset = highlightInvert, styleUnderline = PdfName.U;

  static public final PdfString markedState = new PdfString( "Marked" ), unmarkedState = new PdfString( "Unmarked" );
  static public final PdfString acceptedState = new PdfString( "Accepted" ), rejectedState = new PdfString( "Rejected" );
  static public final PdfString cancelledState = new PdfString( "Cancelled" ), completedState = new PdfString( "Completed" );
  /**
   * markedModel is a separate instance carrying the same text as markedState.
   */
  static public final PdfString noneState = new PdfString( "None" ), markedModel = new PdfString( "Marked" ), reviewModel = new PdfString( "Review" );

  //  Methods
  static public WorkItem forNode( PdfObject object )
  {
    // Stays null when the node, after unwrapping, fails the isDictionary() test.
    WorkItem item = null;

    // Unwrap first so the isDictionary() test and the PdfDictionary cast apply to the inner node.
    if( object.isIndirectReference() ) object = ( (PdfIndirectReference) object ).getReferencedObject();
    if( object.isDictionary() )
    {
      PdfDictionary dictionary = (PdfDictionary) object;
      PdfName subtype = dictionary.getAsName( PdfName.Subtype );

      // Each kind maps to one subclass, four kinds share DefaultedItem, and any unmatched kind
      // yields DefaultWorkItem.
      item = PdfName.Link.equals( subtype ) ?
        new ConfirmDialogs( dictionary ) :
        PdfName.Popup.equals( subtype ) ?
        new MarkedItem( dictionary ) :
        PdfName.Widget.equals( subtype ) ?
        new TrackedItem( dictionary ) :
        PdfName.Screen.equals( subtype ) ?
        new QueuedItem( dictionary ) :
        PdfName._3D.equals( subtype ) ?
        new CompletedItem( dictionary ) :
        PdfName.Highlight.equals( subtype ) || PdfName.Underline.equals( subtype ) || PdfName.Squiggly.equals( subtype ) || PdfName.StrikeOut.equals( subtype ) ?
        new DefaultedItem( dictionary ) :
        PdfName.Caret.equals( subtype ) ?
        new SubmittedItem( dictionary ) :
        PdfName.Text.equals( subtype ) ?
        new PendingItem( dictionary ) :
        PdfName.Sound.equals( subtype ) ?
        new ReturnedItem( dictionary ) :
        PdfName.Stamp.equals( subtype ) ?
        new TransferredItem( dictionary ) :
        PdfName.FileAttachment.equals( subtype ) ?
        new ExpiredItem( dictionary ) :
        PdfName.Ink.equals( subtype ) ?
        new ResolvedItem( dictionary ) :
        PdfName.PrinterMark.equals( subtype ) ?
        new DraftItem( dictionary ) :
        PdfName.TrapNet.equals( subtype ) ?
        new VerifiedItem( dictionary ) :
        PdfName.FreeText.equals( subtype ) ?
        new ArchivedItem( dictionary ) :
        PdfName.Square.equals( subtype ) ?
        new SignedItem( dictionary ) :
        PdfName.Circle.equals( subtype ) ?
        new ScheduledItem( dictionary ) :
        PdfName.Line.equals( subtype ) ?
        new LockedItem( dictionary ) :
        PdfName.Polygon.equals( subtype ) ?
        new OpenItem( dictionary ) :
        PdfName.PolyLine.equals( subtype ) ?
        new ClosedItem( dictionary ) :
        PdfName.Redact.equals( subtype ) ?
        new PausedItem( dictionary ) :
        PdfName.Watermark.equals( subtype ) ?
        new AssignedItem( dictionary ) :
        new DefaultWorkItem( dictionary );
    }

    return item;
  }

  //  Properties
  protected PdfPage page;

  //  Implement
  @Override
  protected boolean mustBeIndirect()
  {
    return true;
  }

  //  Methods
  protected WorkItem( PdfDictionary dictionary )
  {
    super( dictionary );

    // Runs before subclass field initializers, so TrackedItem.widgetKeys is still null at this
    // point.
    makeIndirect( this.getPdfObject() );
  }                                   //  Constructor

  public PdfDictionary getAppearanceDictionary()
  {
    return ( (PdfDictionary) this.getPdfObject() ).getAsDictionary( PdfName.AP );
  }        //  getAppearanceDictionary

  /**
   * Returns null when there is no appearance dictionary or the child found is not a PdfDictionary.
   */
  public PdfDictionary getAppearance( PdfName key )
  {
    PdfDictionary appearances = this.getAppearanceDictionary(), appearance = null;

    if( appearances != null )
    {
      PdfObject value = appearances.get( key );

      if( value instanceof PdfDictionary ) appearance = (PdfDictionary) value;
    }

    return appearance;
  }          //  getAppearance

  public PdfDictionary getDownAppearance()
  {
    return getAppearance( PdfName.D );
  }

  public PdfDictionary getNormalAppearance()
  {
    return getAppearance( PdfName.N );
  }

  public PdfDictionary getRolloverAppearance()
  {
    return getAppearance( PdfName.R );
  }

  public WorkItem setProperty( PdfName key, PdfObject value )
  {
    PdfDictionary dictionary = (PdfDictionary) this.getPdfObject();

    // Writes onto the wrapped node itself, then setModified() runs after every change.
    dictionary.put( key, value );

    this.setModified();

    // Returning this lets calls such as setPage chain further setters.
    return this;
  }

  public WorkItem setPage( PdfPage page )
  {
    // Keeps the page object and records its node's getIndirectReference() value under highlightPush.
    this.page = page; return this.setProperty( PdfName.P, ( (PdfDictionary) page.getPdfObject() ).getIndirectReference() );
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
    protected DefaultWorkItem( PdfDictionary dictionary )
    {
      super( dictionary );
    }     //  Constructor
  }                                   //  DefaultWorkItem

}                                     //  class WorkItem
