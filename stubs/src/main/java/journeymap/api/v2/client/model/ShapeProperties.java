// Stand-in for JourneyMap: how a polygon is filled and outlined (colours 0xRRGGBB, opacities, stroke width and position).
package journeymap.api.v2.client.model;

public class ShapeProperties {
    public enum StrokePosition {
        CENTER
    }

    private int fillColor = 0x000000;
    private float fillOpacity = 0.5f;
    private int strokeColor = 0x000000;
    private float strokeOpacity = 1.0f;
    private float strokeWidth = 1.0f;
    private StrokePosition strokePosition = StrokePosition.CENTER;

    public int getFillColor() { return fillColor; }

    public ShapeProperties setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public float getFillOpacity() { return fillOpacity; }

    public ShapeProperties setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    public int getStrokeColor() { return strokeColor; }

    public ShapeProperties setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public float getStrokeOpacity() { return strokeOpacity; }

    public ShapeProperties setStrokeOpacity(float strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
        return this;
    }

    public float getStrokeWidth() { return strokeWidth; }

    public ShapeProperties setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public StrokePosition getStrokePosition() { return strokePosition; }

    public ShapeProperties setStrokePosition(StrokePosition strokePosition) {
        this.strokePosition = strokePosition;
        return this;
    }

    @Override
    public String toString() {
        return String.format("Shape[fill=#%06X@%.2f, stroke=#%06X@%.2f w=%.1f %s]",
                fillColor & 0xFFFFFF, fillOpacity, strokeColor & 0xFFFFFF, strokeOpacity, strokeWidth, strokePosition);
    }
}
