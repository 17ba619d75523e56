/*
 * Holds a tile map made of three byte layers, a set of waypoints with a square link table between
 * them, and a mission list, all read from binary resource streams through cGame.readInt and
 * single-byte reads. loadWaypoints reads the waypoints, then the link table, then the tile grid,
 * so it must run before any tile, angle or drawing query. Tile and slope queries turn pixel
 * positions into 16-pixel tile cells and return an angle, or -100 when none applies. Drawing
 * paints the overlay layer around cGame.camera into cGame.backBufferGfx, either in full or by
 * shifting the previous frame and filling the uncovered edges.
 */
import java.io.IOException;
import java.io.InputStream;

class cWorld {

        /**
         * Indexed [column][row]; findAngle and getTile layer 0 read it, and a value of 0 means
         * findAngle gives -100.
         */
        byte[][] baseTiles;
        /**
         * Per-cell slope code used only when a base tile is 1; angleFor maps codes 0 to 3 to fixed
         * angles and code 4 to a direction toward a second point.
         */
        byte[][] slopeTypes;
        /**
         * Per-cell sprite numbers for drawing; a stored value n is drawn as frame n - 1 of
         * imageSet.
         */
        byte[][] overlayTiles;
        Waypoint waypoints[];
        /**
         * One row of four bytes per (from, to) waypoint pair, stored row-major so pair (i, j) sits
         * at i * side + j.
         */
        byte[][] waypointLinks;
        Mission missions[];
        int imageSet;
        /**
         * Sprite frame drawn for any cell outside the map during drawing.
         */
        int fallbackTile;
        int width;
        int height;
        /**
         * Read from the grid header and used by angleFor to flip the in-tile y offset so that it
         * grows upward.
         */
        int pixelHeight;

        /**
         * Starts at 1 so that the first draw call paints the whole view; draw clears it
         * afterwards.
         */
        byte needsRedraw = 1;

	cWorld(int imgSet, int fallback) {
		imageSet = imgSet;
                fallbackTile = fallback;
	}

        /**
         * Drops every layer and table but leaves width, height and pixelHeight unchanged.
         */
        final void clear() {
                baseTiles = null;
                slopeTypes = null;
                overlayTiles = null;
                waypoints = null;
                waypointLinks = null;
                missions = null;
        }

        /**
         * Reads the stream in this order: the waypoint count and its records, the link table side
         * length and its cells, then the tile grid via readGrid.
         */
        public final void loadWaypoints(String filename) throws IOException {
          Point2D coords;
          InputStream in;
          int i, len, j;
         
          in = filename.getClass().getResourceAsStream(filename);
          
          // Each waypoint record is an int id, int x, int y, then one type byte and one faction
          // byte.
          len = cGame.readInt(in);
          waypoints = new Waypoint[len];

          for (i = 0; i < len; i++) {
                  int uid = cGame.readInt(in);
                  coords = new Point2D(cGame.readInt(in), cGame.readInt(in));
                  // Masking and casting keeps only the low eight bits, so a stored value above 127
                  // becomes a negative byte.
                  byte typeID = (byte) (in.read() & 0xFF);
                  byte faction = (byte)(in.read() & 0xFF);
                  waypoints[i] = new Waypoint(uid, coords, typeID, faction);
          }

          len = cGame.readInt(in);
          // The side length is read separately from the waypoint count, so the table may differ in
          // size from the waypoints array; for example, a side of 3 gives 9 rows of four bytes.
          waypointLinks = new byte[ len * len][4];
          for (i = 0; i < len; i++) {
                  for (j = 0; j < len; j++) {
                          waypointLinks[(i * len) + j][0] = (byte) (in.read()& 0xFF);
                          waypointLinks[(i * len) + j][1] = (byte) (in.read() & 0xFF);
                          waypointLinks[(i * len) + j][2] = (byte) (in.read() & 0xFF);
                          waypointLinks[(i * len) + j][3] = (byte) (in.read() & 0xFF);
                  }
          }

          // The grid follows the link table in the same stream, so it must be read before the
          // stream is closed.
          readGrid(in, true);
          in.close();
        }
        
        /**
         * Reads an int count and then that many Mission records, each built straight from the
         * shared stream.
         */
        public final void loadMissions(String filename) throws IOException {
        	InputStream in;
        	int i, len;
         
        	in = filename.getClass().getResourceAsStream(filename);
        	        	            	   
        	len = cGame.readInt(in);
        	
        	missions = new Mission[len];      	        	        	
        	
          for (i = 0; i < len; i++) {
          	// Each Mission constructor consumes its own bytes, so the records must sit back to
          	// back in file order.
          	missions[i] = new Mission(in);
          }
          in.close();
        }
        
        /**
         * After the header come width, height and pixelHeight as ints, then three bytes per cell;
         * the arrays are replaced, not reused.
         */
        final void readGrid(InputStream stream, boolean inGame) throws IOException {
                int len;
                int i, j;
                String version = "";
                
                // Optional header string: length byte, an int that is skipped, then the characters
                len = stream.read() & 0xFF;
                if (len > 0) {
                	cGame.readInt(stream);
                    for (int k = 0; k < len; k++) {
                        version += (char) (stream.read() & 0xFF);
                    }
                }                               
                
                width = cGame.readInt(stream);
                height = cGame.readInt(stream);
                pixelHeight = cGame.readInt(stream);
                baseTiles = new byte[width][height];
                slopeTypes = new byte[width][height];
                overlayTiles = new byte[width][height];
                
                // Cells are stored column by column with the three layers interleaved; for a
                // height of 2 the bytes run base, slope and overlay for (0,0), then for (0,1),
                // then for (1,0).
                for (i = 0; i < width; i++) {
                        for (j = 0; j < height; j++) {
                                baseTiles[i][j] = (byte) (stream.read() & 0xFF);
                                slopeTypes[i][j] = (byte) (stream.read() & 0xFF);
                                overlayTiles[i][j] = (byte) (stream.read() & 0xFF);
                        }
                }
        }

        /**
         * Scans every waypoint and keeps the one whose distanceTo result is smallest; it returns
         * null if the array is empty or every distance is 1000000 or more.
         */
        final Waypoint nearestWaypoint(int px, int py) {
                Waypoint wp0 = null;
                Waypoint wp;
                int prevDist = 1000000;
                int dist;
                int i, n;

                for (i = 0, n = waypoints.length; i < n; i++) {
                        wp = waypoints[i];
                        dist = wp.position.distanceTo(px, py);
                        // The strict comparison keeps the earlier waypoint when two distances tie.
                        if (dist < prevDist) {
                                wp0 = wp;
                                prevDist = dist;
                        }
                }

                return wp0;
        }

        /**
         * Fills buffer from the front and returns how many entries it wrote; for example, with 4
         * waypoints and waypointIndex 2 it examines link rows 8 to 11.
         */
        final int collectWaypoints(byte waypointIndex, Waypoint[] buffer) {
                int i, n;
                int index = 0;

                // The link table is read row by row, so the row for waypointIndex starts at
                // waypointIndex * waypoints.length. The table's stored side length must equal the
                // waypoint count, or rows are misread. The buffer must hold up to waypoints.length
                // entries.
                for (i = 0, n = (waypoints.length * waypointIndex); i < waypoints.length; i++) {
                        // Column 1 must match waypointIndex and column 3 must equal 1. Column 2 is used
                        // as an index into waypoints.
                        if (waypointIndex == waypointLinks[n + i][1]  && waypointLinks[n + i][3] == 1) {
                                buffer[index] = waypoints[waypointLinks[n + i][2]];
                                index++;
                        }
                }

                return index;
        }

        final int multiplyByTen(byte i) {
                return i * 10;
        }

        /**
         * Shifting right by 4 divides by the 16-pixel tile size and rounds toward negative
         * infinity, so pixel 37 is tile 2 and pixel -1 is tile -1.
         */
        final Point2D toTile(Point2D pixelCoords) {
                return new Point2D(pixelCoords.x >> 4, pixelCoords.y >> 4);
        }

        final Point2D toTileCoord(int x, int y) {
                return new Point2D(x >> 4, y >> 4);
        }

        /**
         * Any cell outside 0..width-1 by 0..height-1 reads as 1, the same as a stored 1. Layer 0
         * selects baseTiles and every other layer selects overlayTiles.
         */
        final byte getTile(Point2D tileCoords, int layer) {

                if (tileCoords.x < 0) {
                        return 1;
                }

                if (tileCoords.y < 0) {
                        return 1;
                }

                if (tileCoords.x >= width) {
                        return 1;
                }

                if (tileCoords.y >= height) {
                        return 1;
                }
        		 return (layer == 0) ? baseTiles[tileCoords.x][tileCoords.y] : overlayTiles[tileCoords.x][tileCoords.y];
        }

        /**
         * Looks up the base tile under (x0, y0); an empty tile (0) yields -100 at once, and any
         * other value is handed to angleFor with the second point.
         */
        final int findAngle(int x0, int y0, int x1, int y1, boolean gamE) {

                byte tileType;
                Point2D tileCoords = toTileCoord(x0, y0);

                tileType = getTile(tileCoords, 0);

                if (tileType != 0) {
                        return angleFor(tileType, tileCoords, x0, y0, x1, y1, false);
                }

                return -100;
        }

        // Tile 1 takes its angle from the slope layer, tiles 2..5 are diagonal edges
        final int angleFor(int tileID, Point2D tileCoords, int Ax, int Ay, int Bx, int By, boolean gamE) {

                // Gives the point's offset inside its tile, with y measured up from pixelHeight;
                // for example, with Ax 37, Ay 20, tile (2,1) and pixelHeight 16, the offset is (5,
                // 12).
                Point2D pixelCoords = new Point2D(Ax - (tileCoords.x << 4), pixelHeight - (Ay - (tileCoords.y << 4)));

                switch (tileID) {
                case 1:
                        // getTile reports off-map cells as 1, so this case can arrive with
                        // coordinates outside the arrays; the check returns -100 before slopeTypes
                        // is indexed.
                        if ((tileCoords.x < 0) || (tileCoords.x >= width) ||
                                (tileCoords.y < 0) || (tileCoords.y >= height)) {
                                        return -100;
                        }
                        switch (slopeTypes[tileCoords.x][tileCoords.y]) {
                                        case 0:
                                                return 360;
                                        case 1:
                                                return 90;
                                        case 2:
                                                return 180;
                                        case 3:
                                                return 270;
                                        case 4:
                                                // Code 4 takes its angle from where point B's tile
                                                // lies relative to this tile: above gives 90, below
                                                // 270, left 180 and right 360. The vertical tests
                                                // run first, so a diagonal neighbour matches by row.
                                                // A non-adjacent B falls through to -100.
                                                Point2D b = toTileCoord(Bx, By);
                                                if (b.y == tileCoords.y - 1) {
                                                        return 90;
                                                }
                                                if (b.y == tileCoords.y + 1) {
                                                        return 270;
                                                }
                                                if (b.x == tileCoords.x - 1) {
                                                        return 180;
                                                }
                                                if (b.x == tileCoords.x + 1) {
                                                        return 360;
                                                }
                                }

                        return -100;
                case 2:
                        // Tiles 2 to 5 give their edge angle only when the in-tile point lies on
                        // the positive side of that edge's line, and -100 otherwise.
                        if (isInSector(315, pixelCoords)) {
                                return 315;
                        }
                        return -100;
                case 4:
                        if (isInSector(45, pixelCoords)) {

                                return 45;

                        }
                        return -100;
                case 3:
                        if (isInSector(225, pixelCoords)) {
                                return 225;
                        }
                        return -100;
                case 5:
                        if (isInSector(135, pixelCoords)) {
                                return 135;
                        }
                        return -100;
                }
                return -100;
        }

        // Tests on which side of the tile's diagonal edge the point lies
        final boolean isInSector(int sector, Point2D pixelCoords) {
                int result = 0;

                // Each case evaluates a line through the tile and returns true for a positive
                // result. For 45 the test is x + y < 18, so (5, 12) gives -90 - 216 + 324 = 18 and
                // returns true. For 225 it is x + y > 14, for 135 it is y < x + 2, and for 315 it
                // is y > x - 2.
                switch (sector) {
                case 45:
                        result = -18 * pixelCoords.x + -18 * pixelCoords.y + 324;
                        break;
                case 135:
                        result = 14 * pixelCoords.x + -14 * pixelCoords.y + 28;
                        break;
                case 225:
                        result = 14 * pixelCoords.x + 14 * pixelCoords.y + -196;
                        break;
                case 315:
                        result = -14 * pixelCoords.x + 14 * pixelCoords.y + 28;
                        break;
                // Any other sector leaves result at 0, so the method returns false.
                default:
                }

                return (result > 0);
        }

        /**
         * Repaints a block of tiles around the camera's tile, sprite by sprite, into the back
         * buffer.
         */
        final void drawFull() {
                Point2D tileOrg;
                Point2D drawPos = new Point2D();

                tileOrg = toTile(new Point2D(cGame.camera.x, cGame.camera.y));

                // The ranges run from 12 columns left to 11 right and from 14 rows above to 13
                // below; for a camera at (160, 320) the tile origin is (10, 20), so x runs from -2
                // to 20, and cells below 0 get fallbackTile.
                for (int x = (tileOrg.x - 9) - 3; x < (tileOrg.x + 9) + 3; x++) {
                        for (int y = (tileOrg.y - 11) - 3; y < (tileOrg.y + 11) + 3; y++) {
                                drawPos.set(x << 4, y << 4);
                                drawPos = cGame.toScreen(drawPos);

                                if ((x >= 0) && (y >= 0) && (x < width) && (y < height)) {
                                        cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, overlayTiles[x][y] - 1);
                                }
                                else {
                                        cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, fallbackTile);
                                }
                        }
                }
        }

        /**
         * Reuses the previous frame: it shifts the frame's contents by the camera change, then
         * repaints single strips of tiles at the edges that the shift uncovered.
         */
        final void drawScrolled() {
                int x, y;
                Point2D tileOrg;
                Point2D drawPos = new Point2D();
                // A negative value means the camera moved right or down since the last frame, so
                // new tiles are needed on the right or bottom edge.
                int scrollX = cGame.lastCamera.x - cGame.camera.x;
                int scrollY = cGame.lastCamera.y - cGame.camera.y;

                tileOrg = toTile(new Point2D(cGame.camera.x, cGame.camera.y));
                // The last frame (backBuffer) is copied into buffer, then drawn back into backBuffer
                // shifted by the camera delta. Only the exposed edge strips are redrawn afterwards.
                cGame.bufferGfx.drawImage(cGame.backBuffer, 0, 0, 0);
                cGame.backBufferGfx.drawImage(cGame.buffer, scrollX, scrollY, 0);

                // The loop bounds cover exactly one column, tileOrg.x + 7, across the 22 rows from
                // tileOrg.y - 11 to tileOrg.y + 10.
                if (scrollX < 0) {
                        for (x = (tileOrg.x + 9) - 2; x < (tileOrg.x + 9) - 1; x++) {
                                for (y = (tileOrg.y - 11); y < (tileOrg.y + 11); y++) {
                                        drawPos.set(x << 4, y << 4);
                                        drawPos = cGame.toScreen(drawPos);

                                        if ((x >= 0) && (y >= 0) && (x < width) && (y < height)) {
                                                cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, overlayTiles[x][y] - 1);
                                        }
                                        else {
                                                cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, fallbackTile);
                                        }
                                }
                        }
                }
                // One row, tileOrg.y + 9, across the 18 columns from tileOrg.x - 9 to tileOrg.x +
                // 8.
                if (scrollY < 0) {
                        for (y = (tileOrg.y + 11) - 2; y < (tileOrg.y + 11) - 1; y++) {
                                for (x = (tileOrg.x - 9); x < (tileOrg.x + 9); x++) {
                                        drawPos.set(x << 4, y << 4);
                                        drawPos = cGame.toScreen(drawPos);

                                        if ((x >= 0) && (y >= 0) && (x < width) && (y < height)) {
                                                cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, overlayTiles[x][y] - 1);
                                        }
                                        else
                                                cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, fallbackTile);
                                }
                        }
                }

                // A positive scroll means the camera moved left or up; this strip is the single
                // column tileOrg.x - 7, and the next block repaints the single row tileOrg.y - 9.
                if (scrollX > 0) {
                        for (x = (tileOrg.x - 9 + 2); x < (tileOrg.x - 9 + 3); x++) {
                                for (y = (tileOrg.y - 11); y < (tileOrg.y + 11); y++) {
                                        drawPos.set(x << 4, y << 4);
                                        drawPos = cGame.toScreen(drawPos);

                                        if ((x >= 0) && (y >= 0) && (x < width) && (y < height))
                                                cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, overlayTiles[x][y] - 1);
                                        else {
                                                cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, fallbackTile);}
                                }
                        }
                }

                if (scrollY > 0) {
                        for (y = (tileOrg.y - 11 + 2); y < (tileOrg.y - 11 + 3); y++) {
                                for (x = (tileOrg.x - 9); x < (tileOrg.x + 9); x++) {
                                        drawPos.set(x << 4, y << 4);
                                        drawPos = cGame.toScreen(drawPos);

                                        if ((x >= 0) && (y >= 0) && (x < width) && (y < height)) {
                                                cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, overlayTiles[x][y] - 1);
                                        }
                                        else {
                                                cGame.drawSprite(cGame.backBufferGfx, imageSet, drawPos.x, drawPos.y, fallbackTile);
                                        }
                                }
                        }
                }
        }


        /**
         * Paints in full once after needsRedraw is set, then switches to scrolled updates on later
         * calls. It always raises cGame.needRedraw afterwards so the frame gets presented.
         */
        final void draw() {
                if (needsRedraw == 1) {
                        needsRedraw = 0;
                        drawFull();
                }
                else {
                        drawScrolled();
                }
                cGame.needRedraw = 1;
        }

}
