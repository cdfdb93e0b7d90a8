// Stand-in for the AMap location SDK's WcdmaCellPayload (com.amap.openapi), which no served AMap jar
// holds: a WCDMA cell.
package com.amap.openapi;

public class WcdmaCellPayload extends CellPayload {
}
