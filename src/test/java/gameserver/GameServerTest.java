/*
 * Runs GameServer.main with standard input and output redirected, feeding two request lines and
 * checking that each yields one JSON response, the second with spins that follow a gaffed window.
 */
package gameserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameServerTest {

   @Test
   void answersEachRequestLineWithAResponseLineFromTheEngine() throws Exception {
      // Five type 1 cells on stop 0; every other cell differs from its neighbours.
      int[] stops = new int[100];
      for(int cell = 0; cell < 100; cell++) {
         // Cells 0 to 4 are 1; the others map into 2..8, e.g. cell 5 gives 5%7+2 = 7 and cell 10
         // gives 2%7+2 = 4, so no other cell is 1.
         stops[cell] = cell < 5 ? 1 : (cell % 10 + 2 * (cell / 10)) % 7 + 2;
      }
      // The second request uses bet 2 and fixes all 100 stops through the gaffe.
      String input = "{\"bet\":1}\n{\"bet\":2,\"gaffe\":{\"stops\":" + Arrays.toString(stops) + "}}\n";
      InputStream in = System.in;
      PrintStream out = System.out;
      ByteArrayOutputStream written = new ByteArrayOutputStream();
      // The finally block restores the real streams even if main throws, so later tests are
      // unaffected.
      try {
         System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
         System.setOut(new PrintStream(written, true, StandardCharsets.UTF_8));
         GameServer.main(new String[0]);
      } finally {
         System.setIn(in);
         System.setOut(out);
      }

      // split drops the empty string after the final newline, so two responses give exactly two
      // lines.
      String[] lines = written.toString(StandardCharsets.UTF_8).split("\n");
      assertEquals(2, lines.length);
      ObjectMapper mapper = new ObjectMapper();
      assertTrue(mapper.readTree(lines[0]).get("spins").size() >= 1);
      JsonNode spins = mapper.readTree(lines[1]).get("spins");
      JsonNode first = spins.get(0);
      assertEquals(1, first.get("stops").get(0).asInt());
      assertEquals(1, first.get("visibleWindow").get(4).get(0).asInt());
      assertEquals("GroupPaysOutcome", first.get("outcomes").get(0).get("kind").asText());
      // The first step shows the group outcome but credits nothing; the sum below covers the later
      // payout.
      assertEquals(0, first.get("creditsWon").asLong());
      long credits = 0;
      for(JsonNode spin: spins) {
         credits += spin.get("creditsWon").asLong();
      }
      // The group stays while the other cells respin, so the final step pays at least pays[1][5] * 2.
      assertTrue(credits >= 20);
   }
}
