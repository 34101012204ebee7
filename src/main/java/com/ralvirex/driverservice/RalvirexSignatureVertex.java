/*
 * Signature point with X, Y and a Draw flag; the full constructor takes Draw first.
 */
package com.ralvirex.driverservice;

public class RalvirexSignatureVertex
{
	public int X;
	public int Y;
	public boolean Draw;

	public RalvirexSignatureVertex() {}

	public RalvirexSignatureVertex(boolean Draw, int X, int Y)
	{
		this.X = X;
		this.Y = Y;
		this.Draw = Draw;
	}
}
