package boofcv.visualize;

import boofcv.struct.Point3dRgbI_F64;

import georegression.struct.point.Point3D_F64;
import georegression.struct.se.Se3_F64;

import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import org.ddogleg.struct.FastQueue;
import org.ddogleg.struct.GrowQueue_F32;
import org.ddogleg.struct.GrowQueue_I32;

/**
 * High level interface for viewing 3D point clouds
 */
public interface PointCloudViewer {

	/**
	 * Sets the size of the dots for the points
	 * @param pixels size of a dot in pixels
	 */
	void setDotSize( int pixels );

	/**
	 * Adjusts the camera's pixel space to world space so that the camera FOV is this value horizontal, in degrees.
	 * Vertical FOV will depend on the window's aspect ratio.
	 *
	 * @param fov Horizontal fov in degrees. [1,170].
	 */
	void setCameraHFov( double fov);

	/**
	 * Adds and displays all the points in the specified list to the cloud
	 * @param cloud List of 3D points
	 */
	void addCloud( List<Point3D_F64> cloud );

	/**
	 * Adds and displays all the points in the specified list to the cloud
	 * @param cloud List of 3D points
	 * @param RGBA The point's color. Alpha is not yet supported.
	 */
	public void addCloud( List<Point3D_F64> cloud , int[]RGBA );

	/**
	 * Adds a single point at (x,y,z) to the cloud, drawn with the given packed color.
	 */
	public void addPoint( double x , double y , double z , int RGBA );

	/**
	 * Adds points given as float coordinates, with their colors passed as packed ints in a
	 * separate queue.
	 */
	void addCloud( GrowQueue_F32 cloud , GrowQueue_I32 RGBA );

	/**
	 * Removes all points in the cloud
	 */
	void clearPoints();

	/**
	 * Adds a wireframe to the point cloud
	 * @param contour The contour
	 * @param isLoop If it should be a loop
	 */
	void addWireFrame( List<Point3D_F64> contour , boolean isLoop, int RGBA , int lineWidth);

	/**
	 * Change how points are colored
	 */
	void setColorizer( Colorizer colorizer );

	/**
	 * Removes the current colorizer
	 */
	void removeColorizer();

	/**
	 * Adds a mechanism to color points based on their (x,y,z) and/or index
	 */
	interface Colorizer {
		/**
		 * Given point information, compute the RGB color
		 * @param index Index in the list of points
		 * @param X point x-coordinate
		 * @param Y point y-coordinate
		 * @param Z point z-coordinate
		 * @return RGB color
		 */
		int color( int index, double X , double Y , double Z );
	}

	/**
	 * Get UI panel which contains the point cloud
	 */
	JComponent getComponent();

	/**
	 * Change the GUI's background color. Specify RGBA
	 */
	void setBackgroundColor( int RGBA );

	/**
	 * Makes a copy of the cloud to the provided storage
	 *
	 * @param cloud Storage that will contain the current point cloud.  If null a new instance will be created.
	 * @return Copy of the point cloud.
	 */
	FastQueue<Point3dRgbI_F64> copyCloud( @Nullable FastQueue<Point3dRgbI_F64> cloud );

	/**
	 * Adds a global axis to the visualization with the origin at 0,0,0
	 *
	 * @param show If true the axis will be shown
	 */
	void setShowAxis( boolean show );

	/**
	 * Sets the amount of translation
	 *
	 * @param amount How many units it will move per click
	 */
	void setTranslationStep( double amount );

	/**
	 * Parameters into the gluPerspective
	 * @param value Set the clipping distance.
	 */
	void setClipDistance( double value );

	/**
	 * Enables or disables fog. When enabled, objects in the distance will be faded before they are clipped.
	 */
	void setFog( boolean enable );

	/**
	 * Gets the current default transform. If no transform has been specified then an identity transform will be
	 * returned. If a storage transform is provided, the results will be written into that instance of Se3_F64.
	 *
	 * @param storage Storage for the found transform.  Can be null
	 * @return The current camera to world transform.
	 */
	Se3_F64 getCameraToWorld( @Nullable Se3_F64 storage);

	/**
	 * Sets the default camera to world transform.
	 *
	 * @param cameraToWorld The new default camera to world transform.
	 */
	void setCameraToWorld( Se3_F64 cameraToWorld );

}
