/*
 * Supplies the bridge with a new outbound reference transformation on each request, reported under
 * that transformation's class name and the standard factory type.
 */
package com.ibm.witt.mbaf.internal.transformation;

import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.micro.bridge.transformation.TransformationFactory;

public class OutboundReferenceTransformationFactory implements TransformationFactory
{

	public Transformation getTransformation()
	{
		// The transformation keeps no per-message state, so each caller can safely get its own
		// instance.
		return new OutboundReferencelTransformation();
	}

	public String getName()
	{
		return OutboundReferencelTransformation.TRANSFORMATION_NAME;
	}

	public String getType()
	{
		return TransformationFactory.TYPE;
	}
}
