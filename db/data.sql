-- The bundled story database, src/main/assets/data.sqlite, is made from this file:
--   rm -f src/main/assets/data.sqlite && sqlite3 src/main/assets/data.sqlite < db/data.sql
-- Sections: 1 fairy tales, 2 animal tales, 7 classics, 8 audio, 9 video (strings idAudio and idVideo).
-- multimedia: 0 text, 1 audio, 2 video. Dates are "YYYY-MM-DD hh:mm:ss".
PRAGMA user_version = 64;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE Fiaba (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  title TEXT NOT NULL,
  section INTEGER NOT NULL,
  body TEXT NOT NULL,
  originalid INTEGER NOT NULL,
  author TEXT,
  authorid INTEGER,
  created TEXT,
  modified TEXT,
  news INTEGER NOT NULL DEFAULT 0,
  favourite INTEGER NOT NULL DEFAULT 0,
  multimedia INTEGER NOT NULL DEFAULT 0
);
INSERT INTO Fiaba (title, section, body, originalid, author, authorid, created, modified, news, favourite, multimedia) VALUES
('The Lantern Keeper', 1, 'Every night old Bess climbed the hill with a lantern, so that lost travellers could find the village.
<img src="images/stories/lantern.png" alt="A lantern" style="float: left" />
One winter she fell ill, and the children of the village carried the lantern up the hill in turns, until she was well again.', 101, 'Mira Holt', 11, '2025-01-05 09:00:00', '2025-01-05 09:00:00', 0, 0, 0),
('The Button Moon', 1, 'A tailor lost a silver button, and that night a new moon rose over the town, round and shining. The tailor sewed a plain button on his coat and smiled at the sky.', 102, 'Mira Holt', 11, '2025-01-12 09:00:00', '2025-01-12 09:00:00', 0, 1, 0),
('The Stubborn Kettle', 1, 'The kettle in the mill refused to boil until somebody told it a story. The miller told it about the river, and the kettle sang so loud that the whole mill danced.', 103, 'Tomas Reed', 12, '2025-01-19 09:00:00', '2025-01-19 09:00:00', 0, 0, 0),
('The Clock That Ran Backwards', 1, 'In a small shop a clock began to run backwards. The clockmaker did not mend it: every hour it gave back was spent with his daughter, reading by the fire.', 104, 'Tomas Reed', 12, '2025-01-26 09:00:00', '2025-01-26 09:00:00', 0, 0, 0),
('Seven Paper Boats', 1, 'Ana folded seven paper boats and set them on the stream. Six came back with a leaf, a feather, a shell, a pebble, a seed and a song. The seventh never came back, and she still wonders where it sails.', 105, 'Ines Varga', 13, '2025-02-02 09:00:00', '2025-02-02 09:00:00', 0, 0, 0),
('The Giant Who Whispered', 1, 'The giant of the valley spoke so softly that nobody had ever heard him. One day a girl climbed onto his shoulder, and he told her where the spring water came from.', 106, 'Ines Varga', 13, '2025-02-09 09:00:00', '2025-02-09 09:00:00', 0, 0, 0),
('The Orchard of Questions', 1, 'In the orchard every apple held a question. The children picked them, and whoever answered one planted its seed, so the orchard never ran out of questions.', 107, 'Paolo Serra', 14, '2025-02-16 09:00:00', '2025-02-16 09:00:00', 0, 0, 0),
('The Snow Baker', 1, 'A baker made bread out of snow for the birds in winter. When spring came, the birds brought him grains of wheat, enough for a year of real bread.', 108, 'Paolo Serra', 14, '2025-02-23 09:00:00', '2025-02-23 09:00:00', 0, 0, 0),
('The Fox and the Blue Scarf', 2, 'A fox found a blue scarf on a fence and wore it all winter. In spring he gave it back to the farmer''s boy, who had been cold all winter too.', 201, 'Lena Brook', 15, '2025-03-02 09:00:00', '2025-03-02 09:00:00', 0, 0, 0),
('The Owl Who Could Not Sleep', 2, 'The young owl was awake all night, as owls should be, and awake all day as well. The badger taught him to count the clouds, and at the fortieth cloud he fell asleep.', 202, 'Lena Brook', 15, '2025-03-09 09:00:00', '2025-03-09 09:00:00', 0, 0, 0),
('The Hedgehog''s Umbrella', 2, 'When the rain came, the hedgehog opened a mushroom as an umbrella. A frog, a snail and a ladybird sheltered under it too, and nobody minded being a little wet.', 203, 'Lena Brook', 15, '2025-03-16 09:00:00', '2025-03-16 09:00:00', 0, 0, 0),
('The Goat on the Roof', 2, 'Nobody knew how the goat had climbed onto the roof. From there she saw the flood coming down the valley, and her bleating woke the village in time.', 204, 'Tomas Reed', 12, '2025-03-23 09:00:00', '2025-03-23 09:00:00', 0, 0, 0),
('The Crow''s Collection', 2, 'The crow kept a key, a ring, a thimble and a marble. When the old woman lost her house key, the crow flew down and gave her the whole collection to choose from.', 205, 'Ines Varga', 13, '2025-03-30 09:00:00', '2025-03-30 09:00:00', 0, 0, 0),
('The Slow Tortoise Race', 2, 'The tortoises held a race to find the slowest of them. It lasted three summers, and they all agreed it was the best race ever run.', 206, 'Paolo Serra', 14, '2025-04-06 09:00:00', '2025-04-06 09:00:00', 0, 0, 0),
('The Bear Who Planted Bees', 2, 'A bear who loved honey planted a field of clover. The bees came to it by the thousand, and the bear learned to wait until they had enough for themselves.', 207, 'Mira Holt', 11, '2025-04-13 09:00:00', '2025-04-13 09:00:00', 0, 0, 0),
('The Mouse and the Mountain', 2, 'A mouse set out to climb the mountain. It took her all summer, and at the top she found another mouse, who had set out to climb down.', 208, 'Lena Brook', 15, '2025-04-20 09:00:00', '2025-04-20 09:00:00', 0, 0, 0),
('The Tortoise and the Hare, Retold', 7, 'The hare laughed at the tortoise and ran ahead, then lay down to rest under a tree. The tortoise walked on without stopping, step after step, and crossed the line while the hare was still asleep.', 701, 'Retold by Ada Quill', 16, '2025-05-04 09:00:00', '2025-05-04 09:00:00', 0, 0, 0),
('The Ant and the Grasshopper, Retold', 7, 'All summer the ant carried grain while the grasshopper sang. When winter came, the ant shared her grain, and the grasshopper sang for her every evening until spring.', 702, 'Retold by Ada Quill', 16, '2025-05-11 09:00:00', '2025-05-11 09:00:00', 0, 0, 0),
('The Town Mouse and the Country Mouse, Retold', 7, 'The town mouse showed her cousin a feast, but a cat chased them from the table. The country mouse went home to her quiet field, where the bread was plain and the nights were calm.', 703, 'Retold by Ada Quill', 16, '2025-05-18 09:00:00', '2025-05-18 09:00:00', 0, 0, 0),
('The Boy Who Cried Wolf, Retold', 7, 'A shepherd boy called out "Wolf!" twice for a joke. The third time the wolf was real, and nobody came, so the boy learned that trust is slow to grow back.', 704, 'Retold by Ada Quill', 16, '2025-05-25 09:00:00', '2025-05-25 09:00:00', 0, 0, 0),
('The North Wind and the Sun, Retold', 7, 'The wind blew hard to tear a traveller''s cloak away, and the traveller held it tighter. The sun shone warmly, and the traveller took it off himself.', 705, 'Retold by Ada Quill', 16, '2025-06-01 09:00:00', '2025-06-01 09:00:00', 0, 0, 0),
('The Lion and the Mouse, Retold', 7, 'The lion let a little mouse go free. Weeks later the lion was caught in a hunter''s net, and the mouse gnawed the ropes until he was free again.', 706, 'Retold by Ada Quill', 16, '2025-06-08 09:00:00', '2025-06-08 09:00:00', 0, 0, 0),
('The River''s Song', 8, 'Listen to the river as it goes down to the sea, telling every stone its name.
https://dl.dropbox.com/s/rsong01/river-song.mp3
The stones keep the names, and the river never forgets one.', 801, 'Mira Holt', 11, '2025-06-15 09:00:00', '2025-06-15 09:00:00', 0, 0, 1),
('The Night Train', 8, 'The night train carries dreams from one town to the next.
{soundcloud}https://soundcloud.com/story-reader/the-night-train{/soundcloud}
At dawn it rests in the last station, empty and happy.', 802, 'Tomas Reed', 12, '2025-06-22 09:00:00', '2025-06-22 09:00:00', 0, 0, 1),
('The Shadow Puppets', 9, 'Grandfather made shadow puppets on the wall: a dragon, a ship, a cat.
https://www.youtube.com/watch?v=aB3dE5gH7jK
When the candle went out, the puppets went on playing in the dark.', 901, 'Ines Varga', 13, '2025-06-29 09:00:00', '2025-06-29 09:00:00', 0, 0, 2),
('The Three Voices', 9, 'This story is told three times, in three ways. First it is sung:
{soundcloud}https://soundcloud.com/story-reader/three-voices-song{/soundcloud}
Then it is read aloud:
https://dl.dropbox.com/s/tvoices2/three-voices-reading.mp3
And last it is played by puppets:
https://www.youtube.com/watch?v=Zx9Yw8Vu7Ts
Which one did you like best?', 902, 'Paolo Serra', 14, '2025-07-06 09:00:00', '2025-07-06 09:00:00', 0, 0, 2),
('The Kite Maker', 1, 'The kite maker built a kite big enough to lift a child. He never flew it: he hung it over the square, and the children slept in its shade in summer.', 109, 'Lena Brook', 15, '2025-07-13 09:00:00', '2025-07-13 09:00:00', 0, 0, 0),
('The Well of Echoes', 1, 'Whatever you called into the well came back a day later, a little wiser. The villagers asked it questions, and learned to be patient for the answers.', 110, 'Tomas Reed', 12, '2025-07-20 09:00:00', '2025-07-20 09:00:00', 0, 0, 0),
('The Painted Door', 1, 'A girl painted a door on the garden wall. On the first warm night it opened, and behind it was the same garden, only full of flowers she had not planted yet.', 111, 'Ines Varga', 13, '2025-07-27 09:00:00', '2025-07-27 09:00:00', 0, 0, 0),
('The Last Chestnut', 2, 'A squirrel kept the last chestnut of autumn for a friend who had none. In spring it had grown into a little tree, and there were chestnuts for both.', 209, 'Paolo Serra', 14, '2025-08-03 09:00:00', '2025-08-03 09:00:00', 1, 0, 0);
