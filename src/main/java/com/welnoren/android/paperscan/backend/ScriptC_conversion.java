/*
 * Java binding for the RenderScript kernel "conversion", loaded from the raw resource of that name
 * in the app package. Each exported variable has an index constant, a setter that pushes the value
 * into the script and keeps a Java copy, a getter that returns that copy, and a FieldID accessor.
 * forEach_launch checks that both allocations hold four-byte colour elements of equal shape before
 * it runs the kernel.
 */
package com.welnoren.android.paperscan.backend;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;
import android.support.v8.renderscript.Type;

public class ScriptC_conversion extends ScriptC {
	// Constructor
	public  ScriptC_conversion(RenderScript rs) {
		// Resolves the raw resource id by name at run time and passes it to the resource-based
		// constructor.
		this(rs,
				rs.getApplicationContext().getResources(),
				rs.getApplicationContext().getResources().getIdentifier(
						__rs_resource_name, "raw",
						rs.getApplicationContext().getPackageName()));
	}

	public  ScriptC_conversion(RenderScript rs, Resources resources, int id) {
		super(rs, resources, id);
		__I32 = Element.I32(rs);
		__ALLOCATION = Element.ALLOCATION(rs);
		// These cached elements are compared against allocation types in forEach_launch.
		__U8_4 = Element.U8_4(rs);
	}

	private static final String __rs_resource_name = "conversion";
	// Exported Variables

	private final static int mExportVarIdx_matrix_n = 0;
	private int mExportVar_matrix_n;
	/**
	 * Synchronized so that the script value and the cached copy are updated together.
	 */
	public synchronized void set_matrix_n(int v) {
		setVar(mExportVarIdx_matrix_n, v);
		mExportVar_matrix_n = v;
	}

	public int get_matrix_n() {
		// Returns the value last set through this object, not one read back from the script, so it
		// is 0 before any set.
		return mExportVar_matrix_n;
	}

	public FieldID getFieldID_matrix_n() {
		// A FieldID names this global for linking in script groups rather than reading its value.
		return createFieldID(mExportVarIdx_matrix_n, null);
	}

	private final static int mExportVarIdx_region_width = 1;
	private int mExportVar_region_width;
	public synchronized void set_region_width(int v) {
		setVar(mExportVarIdx_region_width, v);
		mExportVar_region_width = v;
	}

	public int get_region_width() {
		return mExportVar_region_width;
	}

	public FieldID getFieldID_region_width() {
		return createFieldID(mExportVarIdx_region_width, null);
	}

	private final static int mExportVarIdx_region_height = 2;
	private int mExportVar_region_height;
	public synchronized void set_region_height(int v) {
		setVar(mExportVarIdx_region_height, v);
		mExportVar_region_height = v;
	}

	public int get_region_height() {
		return mExportVar_region_height;
	}

	public FieldID getFieldID_region_height() {
		return createFieldID(mExportVarIdx_region_height, null);
	}

	private final static int mExportVarIdx_grayscale = 3;
	private int mExportVar_grayscale;
	public synchronized void set_grayscale(int v) {
		setVar(mExportVarIdx_grayscale, v);
		mExportVar_grayscale = v;
	}

	public int get_grayscale() {
		return mExportVar_grayscale;
	}

	public FieldID getFieldID_grayscale() {
		return createFieldID(mExportVarIdx_grayscale, null);
	}

	private final static int mExportVarIdx_a_allocationMin = 4;
	/**
	 * The allocation setters bind the buffer itself, so changes to its contents later are seen by
	 * the kernel on its next launch without another set.
	 */
	private Allocation mExportVar_a_allocationMin;
	public synchronized void set_a_allocationMin(Allocation v) {
		setVar(mExportVarIdx_a_allocationMin, v);
		mExportVar_a_allocationMin = v;
	}

	public Allocation get_a_allocationMin() {
		return mExportVar_a_allocationMin;
	}

	public FieldID getFieldID_a_allocationMin() {
		return createFieldID(mExportVarIdx_a_allocationMin, null);
	}

	private final static int mExportVarIdx_a_allocationMax = 5;
	private Allocation mExportVar_a_allocationMax;
	public synchronized void set_a_allocationMax(Allocation v) {
		setVar(mExportVarIdx_a_allocationMax, v);
		mExportVar_a_allocationMax = v;
	}

	public Allocation get_a_allocationMax() {
		return mExportVar_a_allocationMax;
	}

	public FieldID getFieldID_a_allocationMax() {
		return createFieldID(mExportVarIdx_a_allocationMax, null);
	}

	private final static int mExportVarIdx_a_allocationX = 6;
	private Allocation mExportVar_a_allocationX;
	public synchronized void set_a_allocationX(Allocation v) {
		setVar(mExportVarIdx_a_allocationX, v);
		mExportVar_a_allocationX = v;
	}

	public Allocation get_a_allocationX() {
		return mExportVar_a_allocationX;
	}

	public FieldID getFieldID_a_allocationX() {
		return createFieldID(mExportVarIdx_a_allocationX, null);
	}

	private final static int mExportVarIdx_a_allocationY = 7;
	private Allocation mExportVar_a_allocationY;
	public synchronized void set_a_allocationY(Allocation v) {
		setVar(mExportVarIdx_a_allocationY, v);
		mExportVar_a_allocationY = v;
	}

	public Allocation get_a_allocationY() {
		return mExportVar_a_allocationY;
	}

	public FieldID getFieldID_a_allocationY() {
		return createFieldID(mExportVarIdx_a_allocationY, null);
	}

	/**
	 * Kernel slot 1 in the script's forEach table.
	 */
	private final static int mExportForEachIdx_launch = 1;
	public KernelID getKernelID_launch() {
		return createKernelID(mExportForEachIdx_launch, 27, null, null);
	}

	public void forEach_launch(Allocation ain, Allocation aout) {
		// A null LaunchOptions runs the kernel over the full extent of the allocations.
		forEach_launch(ain, aout, null);
	}

	public void forEach_launch(Allocation ain, Allocation aout, LaunchOptions sc) {
		// check ain
		if (!ain.getType().getElement().isCompatible(__U8_4)) {
			throw new RSRuntimeException("Type mismatch with U8_4!");
		}
		// check aout
		if (!aout.getType().getElement().isCompatible(__U8_4)) {
			throw new RSRuntimeException("Type mismatch with U8_4!");
		}
		// Verify dimensions
		Type tIn = ain.getType();
		Type tOut = aout.getType();
		// Equal count, X, Y, Z, faces and mipmaps are required, since the kernel maps each input
		// cell to the output cell at the same position.
		if ((tIn.getCount() != tOut.getCount()) ||
				(tIn.getX() != tOut.getX()) ||
				(tIn.getY() != tOut.getY()) ||
				(tIn.getZ() != tOut.getZ()) ||
				(tIn.hasFaces()   != tOut.hasFaces()) ||
				(tIn.hasMipmaps() != tOut.hasMipmaps())) {
			throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
		}

		forEach(mExportForEachIdx_launch, ain, aout, null, sc);
	}

	private Element __I32;
	private Element __ALLOCATION;
	private Element __U8_4;
	private FieldPacker __rs_fp_I32;
	private FieldPacker __rs_fp_ALLOCATION;
}
