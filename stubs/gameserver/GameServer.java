package gameserver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.h5g.math.EngineRequest;
import com.h5g.math.games.candyblasted.CandyBlasted;
import com.h5g.math.util.beans.SpinRecord;
import com.h5g.math.util.beans.outcome.Outcome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game server that hosts the engine; it is not the real server. It loads the
 * shipped math data into CandyBlasted, calls initializeEngine() once, then answers requests read
 * from standard input, one JSON object a line, with one JSON response a line.
 */
public class GameServer {
   static final ObjectMapper MAPPER = createMapper();

   /**
    * Outcomes name their kind in the response.
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
   abstract static class OutcomeKind {
   }

   /**
    * The wins stand among the outcomes already.
    */
   @JsonIgnoreProperties({"wins"})
   abstract static class SpinRecordView {
   }

   static ObjectMapper createMapper() {
      ObjectMapper mapper = new ObjectMapper();
      SimpleModule numbers = new SimpleModule();
      // Stops, replacement and windows are written as numbers, not base64.
      numbers.addSerializer(byte[].class, new StdSerializer<>(byte[].class) {
         @Override
         public void serialize(byte[] value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            generator.writeStartArray();
            for(byte b: value) {
               generator.writeNumber(b);
            }
            generator.writeEndArray();
         }
      });
      mapper.registerModule(numbers);
      mapper.addMixIn(Outcome.class, OutcomeKind.class);
      mapper.addMixIn(SpinRecord.class, SpinRecordView.class);
      return mapper;
   }

   /**
    * The engine with the shipped math data set through its setters, initialised.
    */
   public static CandyBlasted loadEngine() throws IOException {
      try(InputStream in = GameServer.class.getResourceAsStream("/candyblasted.json")) {
         CandyBlasted engine = MAPPER.readValue(in, CandyBlasted.class);
         engine.initializeEngine();
         return engine;
      }
   }

   /**
    * One request line in, one response line out.
    */
   public static String answer(CandyBlasted engine, String requestLine) throws IOException {
      EngineRequest request = MAPPER.readValue(requestLine, EngineRequest.class);
      return MAPPER.writeValueAsString(engine.doSpin(request));
   }

   public static void main(String[] args) throws IOException {
      CandyBlasted engine = loadEngine();
      BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      String line;
      while((line = reader.readLine()) != null) {
         if(!line.isBlank()) {
            System.out.println(answer(engine, line));
         }
      }
   }
}
