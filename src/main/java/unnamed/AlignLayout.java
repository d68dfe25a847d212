/*
 * Positions each visible child of a widget inside its padded box, and one pass serves both
 * measuring and placing. measure runs the pass without setting bounds, then writes into the given
 * Size the padding plus the larger of the preferred size and the biggest child. layout runs it at
 * the widget's current width and sets each child's bounds, offset by the padding. A child whose
 * layout data is a LayoutModel gets a fixed, measured or proportional size, plus an offset from
 * its x, y and alignment. Any other child is measured and placed at the padding's top-left corner.
 */
package unnamed;

/**
 * 元素对齐布局
 */
public final class AlignLayout implements Layout
{
  public static final AlignLayout INSTANCE = new AlignLayout();

  private AlignLayout() {
  }

  public final void measure(Widget p_Data, int p_MeasureWidth, Size p_Measure) {
    layoutChildren(p_Data, false, p_MeasureWidth, p_Measure);
  }

  public final void layout(Widget p_Data) {
    // No Size is passed because the placing pass returns before writing one.
    layoutChildren(p_Data, true, p_Data.getWidth(), null);
  }

  private static void layoutChildren(Widget p_Widget, boolean p_Action, int p_MeasureWidth, Size p_Measure) {
    int b_Width = 0;
    int b_Height = 0;

    Padding p_Padding = p_Widget.getPadding();
    Size preferSize = p_Widget.getPreferredSize();

    // Inner box: width from the width asked for, height always from the widget's current height,
    // both minus padding.
    int i_MeasureWidth = p_MeasureWidth - p_Padding.left - p_Padding.right;
    int rMeasureHeight = p_Widget.getHeight() - p_Padding.top - p_Padding.bottom;

    Widget element = p_Widget.getFirstChild();
    while (element != null) {
      if (element.isVisible()) {
        LayoutData elementConstraints = element.getLayoutData();
        int elementLeft = 0;
        int elementTop = 0;
        int elementWidth = 0;
        int elementHeight = 0;

        if (elementConstraints instanceof LayoutModel) {
          LayoutModel model = (LayoutModel) elementConstraints;
          Alignment alignment = model.alignment;
          int setLeft = model.x;
          int setTop = model.y;
          // measured at most once, shared by width and height
          Size measured = null;
          int width;
          // A width above LayoutUnits.UNIT is an absolute size in layout units, and a negative
          // width asks the child to measure itself. Anything from 0 up to and including UNIT is a
          // fraction of the inner width, computed as toInt(multiply(fromInt(inner width),
          // model.width)).
          if (model.width > LayoutUnits.UNIT) {
            width = LayoutUnits.toInt(model.width);
          }
          else if (model.width < 0) {
            measured = element.measure(i_MeasureWidth);
            width = measured.width;
          }
          else {
            int typeWidth = LayoutUnits.fromInt(i_MeasureWidth);
            width = LayoutUnits.multiply(typeWidth, model.width);
            width = LayoutUnits.toInt(width);
          }

          int height;
          if (model.height > LayoutUnits.UNIT) {
            height = LayoutUnits.toInt(model.height);
          }
          else if (model.height < 0) {
            // When the width was also measured, that result is reused so the child is measured
            // only once.
            if (measured == null) {
              // The height is measured at the width the child will actually get, so content that
              // wraps gets the matching height.
              measured = element.measure(width);
            }
            height = measured.height;
          }
          else {
            int typeHeight = LayoutUnits.fromInt(rMeasureHeight);
            height = LayoutUnits.multiply(typeHeight, model.height);
            height = LayoutUnits.toInt(height);
          }

          elementLeft = setLeft;
          elementTop = setTop;
          elementWidth = width;
          elementHeight = height;

          if (alignment != null) {
            // The model's x is kept as an extra offset. Right: inner width 100 and element 40 give
            // left x + 60. Centre gives x + (100 - 40) / 2 = x + 30. An element wider than the box
            // gets a negative offset.
            if (alignment.isRight()) {
              elementLeft += i_MeasureWidth - elementWidth;
            }
            else if (alignment.isHorizontalCenter()) {
              elementLeft += (i_MeasureWidth - elementWidth) / 2;
            }

            // Vertical alignment works the same way against the inner height.
            if (alignment.isBottom()) {
              elementTop += rMeasureHeight - elementHeight;
            }
            else if (alignment.isVerticalCenter()) {
              elementTop += (rMeasureHeight - elementHeight) / 2;
            }
          }
        }
        else {
          Size elementSize = element.measure(i_MeasureWidth);
          elementWidth = elementSize.width;
          elementHeight = elementSize.height;
        }

        if (p_Action) {
          element.setBounds(p_Padding.left + elementLeft, p_Padding.top + elementTop, elementWidth, elementHeight);
        }

        // Sizes are tracked even when placing, but only the measuring pass uses them.
        b_Width = Math.max(b_Width, elementWidth);
        b_Height = Math.max(b_Height, elementHeight);
      }

      element = element.nextSibling;
    }

    if (p_Action) return;
    // Example: padding 4 on each side, preferred width 50 and widest child 80 give 4 + 80 + 4 =
    // 88.
    p_Measure.width = p_Padding.left + Math.max(preferSize.width, b_Width) + p_Padding.right;
    p_Measure.height = p_Padding.top + Math.max(preferSize.height, b_Height) + p_Padding.bottom;
  }
}
