// Stand-in for the game's online highscore server, which can't be had here.
// Keeps the uploaded scores while it runs, ranks them and answers the game's
// upload (1) and list (2) requests in the game's protocol.
// Run: java stubs/HighscoreServer.java <port> <key>, the key being the XOR key of the game's requests.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class HighscoreServer {

	// name and score, best first
	private static final List<String[]> scores=new ArrayList<>();

	public static void main(String[] args) throws Exception {
		byte[] key=args[1].getBytes();
		HttpServer server=HttpServer.create(new InetSocketAddress("localhost",Integer.parseInt(args[0])),0);
		server.createContext("/",exchange -> {
			byte[] body=exchange.getRequestBody().readAllBytes();
			DataInputStream in=new DataInputStream(new ByteArrayInputStream(body));
			int requestType=in.readInt();
			// portal and game code
			in.readUTF();
			in.readUTF();
			// the rest is XORed with the key, by the byte's index in the whole body
			int headerSize=body.length-in.available();
			for(int i=headerSize;i<body.length;i++) {
				body[i]^=key[i%key.length];
			}
			in=new DataInputStream(new ByteArrayInputStream(body,headerSize,body.length-headerSize));
			Map<String,String> fields=new HashMap<>();
			while(in.available()>0) {
				fields.put(in.readUTF(),in.readUTF());
			}

			ByteArrayOutputStream answer=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(answer);
			synchronized(scores) {
				int rank=-1;
				if(requestType==1) {
					int score=Integer.parseInt(fields.get("score"));
					rank=0;
					while((rank<scores.size())&&(Integer.parseInt(scores.get(rank)[1])>=score)) {
						rank++;
					}
					scores.add(rank,new String[] {fields.get("playerName"),String.valueOf(score)});
					rank++;
				}
				out.writeLong(System.currentTimeMillis());
				out.writeInt(1);
				out.writeInt(rank);
				out.writeUTF("");
				int count=Math.min(10,scores.size());
				out.writeInt(count);
				for(int i=0;i<count;i++) {
					out.writeUTF(scores.get(i)[0]);
					out.writeUTF(scores.get(i)[1]);
				}
			}
			exchange.sendResponseHeaders(200,answer.size());
			exchange.getResponseBody().write(answer.toByteArray());
			exchange.close();
		});
		server.start();
	}
}
