/*
 * Holds page geometry in points, font sizes and German label strings used to lay out a printed
 * landscape page. All values are public, static and mutable. The derived ones are computed once at
 * class initialisation in declaration order, so changing a base value later does not move the
 * values built from it.
 */
package app.util;

public abstract class PrintLayout
{
    //*************************************************
    //interesting constants for the layout of the print
    //*************************************************

    public static String[] labels =
    {
        "Wirkstoff", "Handelsname", "Stärke", "Form", "morgens", "mittags", "abends", "zur\nNacht", "Einheit", "Hinweise", "Grund"
    };

    // sizes in points (1/72 inch)
    public static float pageWidth = 841.8898f;
    public static float pageHeight = 595.2756f;
    /**
     * 24.094488 pt is 8.5 mm at 72/25.4 points per millimetre.
     */
    public static float margin = 24.094488f;
    /**
     * 2.8346457 pt is 1 mm, the same factor scaleFont uses.
     */
    public static float strokeWidth = 2.8346457f;
    public static float strokeWidthThin = 2.8346457f;
    /**
     * padding copies margin's value at initialisation, so margin must stay declared above it.
     */
    public static float padding = margin;

    /**
     * headerTopY comes from pageHeight and pageRightX from pageWidth, as the page lies in
     * landscape with y growing upward.
     */
    public static float headerTopY = pageHeight - margin;
    public static float columnWidthA = 198.4252f;
    public static float columnWidthB = 113.385826f;
    public static float columnOffsetB = margin + columnWidthA;
    /**
     * Example: headerTopY = 595.2756 − 24.094488 = 571.1811, and headerBottomY = 571.1811 −
     * 113.385826 = 457.7953.
     */
    public static float headerBottomY = headerTopY - columnWidthB;

    public static float codeImageX = 705.8268f;
    public static float pageRightX = pageWidth - margin;
    public static float cellWidthSmall = columnWidthB;
    public static float cellWidthMedium = columnWidthB;
    public static float smallGap = 8.503937f;
    public static float secondColumnX = columnOffsetB;
    /**
     * The added width is 841.8898 − 48.188976 − 198.4252 − 113.385826 − 8.503937 = 473.3859, so
     * thirdColumnX = 222.5197 + 473.3859 = 695.9056.
     */
    public static float thirdColumnX = secondColumnX + (pageWidth - 2f * margin - columnWidthA - cellWidthMedium - smallGap);
    public static float rowHeightLarge = 24.80315f;
    public static float rowHeightSmall = 19.84252f;
    public static float rowPadding = 24.094488f;
    // 144.56693 equals six margins
    public static float tableTopY = pageHeight - 144.56693f - rowHeightLarge;
    /**
     * The eight widths add up to about 793.7008, which is pageWidth minus both margins, so the
     * columns fill the width between the margins exactly.
     */
    public static float[] columnWidths =
    {
        113.385826f, 124.72441f, 51.02362f, 51.02362f, 90.708664f,
        56.692913f, 181.41733f, 124.72441f
    };


    public static float marginLeft = margin;
    // one centimetre above the bottom margin
    public static float footerLineY = (float) (marginLeft + 28.346456692913385);
    public static float marginRight = margin;
    public static float footerNoteWidth = 340.15747f;
    public static float footerSecondaryWidth = 311.81104f;
    public static float fontSizeTitle = scaleFont(18f);
    public static float fontSizeHeading = scaleFont(14f);
    public static float fontSizeBody = scaleFont(12f);
    public static float fontSizeSmall = scaleFont(10f);
    public static float fontSizeTiny = scaleFont(8f);


    //*******************************************
// de_de
//*******************************************

    public static String pageLabel = "Seite ";
    public static String ofLabel = " von ";
    public static String forLabel = "für: ";
    public static String birthDateLabel = "geb. am: ";
    public static String printedByLabel = "ausgedruckt von: ";
    public static String phoneLabel = "Tel: ";
    public static String emailLabel = "E-Mail: ";
    public static String allergyLabel = "Allerg./Unv.: ";
    public static String pregnantText = "schwanger";
    public static String breastfeedingText = "stillend";
    public static String weightLabel = "Gew.: ";
    public static String weightUnit = " kg";
    public static String heightLabel = "Größe.: ";
    public static String heightUnit = " cm";
    public static String creatinineLabel = "Krea.: ";
    public static String creatinineUnit = " mg/dl";
    public static String genderLabel = "Geschl.: ";
    public static String printedOnLabel = "ausgedruckt am: ";
    public static String versionText = "de-DE Version 2.6";
    public static String ellipsis = "...";
    public static String pznLabel = "PZN: ";
    public static String combinationDrugText = "Kombipräparat";


    /**
     * Multiplies by 2.8346456692913384 / 2.835, about 0.999875, so 12 becomes about 11.9985 and 18
     * about 17.9978.
     */
    private static float scaleFont(float size)
    {
        return (float) (size / 2.835 * 2.8346456692913384);
    }


}
